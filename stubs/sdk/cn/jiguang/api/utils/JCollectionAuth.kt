// Stand-in for the JCore SDK's privacy consent switch (not served by any registry).
package cn.jiguang.api.utils

import android.content.Context

/**
 * setAuth ignores the context and only stores the flag.
 */
object JCollectionAuth {
    var authorized = false
        private set

    @JvmStatic fun setAuth(context: Context, auth: Boolean) { authorized = auth }
}
