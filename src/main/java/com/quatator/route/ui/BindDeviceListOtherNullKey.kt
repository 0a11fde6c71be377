/*
 * Function taking any value, null included, that always returns null.
 */
package com.quatator.route.ui

@Suppress("ClassName")
object BindDeviceListOtherNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
