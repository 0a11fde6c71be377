/*
 * Looks up the id at a grid index and returns its content type.
 */
package com.quatator.route.ui

@Suppress("ClassName")
class All2DCodeContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
