/*
 * Invokes the given fallback callback, then logs that it ran.
 */
package com.quatator.route

import com.quatator.route.util.logD

internal fun notJinRouterHandler(notJinRouter: () -> Unit, error: Throwable) {
    notJinRouter.invoke()
    logD("notJinRouter.invoke()")
}
