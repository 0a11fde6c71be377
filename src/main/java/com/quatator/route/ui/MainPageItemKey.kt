/*
 * Looks up the item at index in list and passes both to key.
 */
package com.quatator.route.ui

class MainPageItemKey(
    val key: (index: Int, item: Any) -> Any,
    val list: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, list[index])
    }
}
