/*
 * Content-type function that ignores its item and always returns null.
 */
package com.quatator.route.ui

object NewDeviceListNoContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
