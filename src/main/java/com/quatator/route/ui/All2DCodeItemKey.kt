/*
 * Looks up the id at a grid index and returns the key for it.
 */
package com.quatator.route.ui

@Suppress("ClassName")
class All2DCodeItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
