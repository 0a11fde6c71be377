package com.quatator.route.ui

class MainPageItemType(
    val list: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reading the index still throws when out of range, despite returning null.
        list[index]
        // Items have no content type
        return null
    }
}
