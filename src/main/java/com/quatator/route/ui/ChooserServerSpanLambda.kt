/*
 * Turns a span function that also wants the item into the two-argument grid span callback,
 * fetching the item by index.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quatator.route.mode.GameData

class ChooserServerSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, GameData.Server?) -> GridItemSpan,
    private val items: List<GameData.Server?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Out-of-range indexes throw; null entries are passed through.
        val item = items[index]
        return span.invoke(scope, index, item)
    }
}
