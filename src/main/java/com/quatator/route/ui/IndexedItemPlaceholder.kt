package com.quatator.route.ui

class IndexedItemPlaceholder(private val items: List<Any>) : (Int) -> Any? {

    // Reads the item at the index but supplies no content type.
    override fun invoke(index: Int): Any? {
        // An index outside items still throws here, just as in IndexedItemKey.
        items[index]

        return null
    }

}
