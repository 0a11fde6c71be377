/*
 * An Intent handler that ignores whatever intent it is given.
 */
package com.quatator.route.util

import android.content.Intent

 object StartActivityBlock : ((Intent) -> Unit) {
    override fun invoke(intent: Intent) {
    }

}
