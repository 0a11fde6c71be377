package com.quatator.route.ui

class ChooseServerBsViewItemType(
    val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on a bad index before null is returned.
        items[index]
        // Items have no content type
        return null
    }
}
