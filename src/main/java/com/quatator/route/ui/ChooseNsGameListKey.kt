package com.quatator.route.ui

/**
 * Key lambda for [LazyListScope.items]: maps an index to the key of the item at that index.
 * @param key  key map from item to a key’s value
 * @param items the data set
 */
internal class ChooseNsGameListKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; each item must map to a unique key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
