package com.quatator.route.ui

/**
 * Adapts a two-argument key function to the one-argument form by looking up the item.
 */
class MainPageItemKey(val key: (Int, Any?) -> Any, val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An out-of-range index throws before key is called.
        return key.invoke(index, items[index])
    }
}
