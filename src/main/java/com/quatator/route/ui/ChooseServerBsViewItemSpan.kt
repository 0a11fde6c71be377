/*
 * Lets the grid ask for a span with only the scope and an index, by looking up the item in items
 * and passing all three to span.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ChooseServerBsViewItemSpan(
    val span: LazyGridItemSpanScope.(index: Int, item: Any) -> GridItemSpan,
    val items: List<Any>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, index, items[index])
    }
}
