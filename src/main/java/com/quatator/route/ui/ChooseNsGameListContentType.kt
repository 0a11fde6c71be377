package com.quatator.route.ui

/**
 * ContentType lambda for [LazyListScope.items]: maps an index to the content type of the item at that index.
 * @param contentType map from item to a contentType’s value
 * @param items the data set
 */
internal class ChooseNsGameListContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; the mapper may return null for an item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
