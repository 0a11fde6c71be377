package com.quatator.route.ui

class MainPageItemType(val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every item's content type is null; this lookup only enforces the index range.
        items[index]
        return null
    }
}
