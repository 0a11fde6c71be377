/*
 * Maps every item to a null content type, ignoring the item.
 */
package com.quatator.route.ui

object ChooseNsGameListNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
