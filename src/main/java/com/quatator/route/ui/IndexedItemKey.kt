/*
 * Turns an index into a key by passing the index and its list item to key.
 */
package com.quatator.route.ui

class IndexedItemKey(private val key: (index: Int, Any)-> Any, private val items: List<Any>)
    : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])

}
