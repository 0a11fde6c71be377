/*
 * Turns an index into a key by handing that index and its item to key.
 */
package com.quatator.route.ui

class ChooseServerBsViewItemKey(
    val key: (index: Int, item: Any) -> Any,
    val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
