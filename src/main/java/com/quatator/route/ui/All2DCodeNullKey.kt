/*
 * Key function that ignores the index and always returns null.
 */
package com.quatator.route.ui

@Suppress("ClassName")
object All2DCodeNullKey : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = null
}
