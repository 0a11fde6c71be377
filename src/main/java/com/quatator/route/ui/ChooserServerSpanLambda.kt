package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quatator.route.mode.GameData

class ChooserServerSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, GameData.Server?) -> GridItemSpan,
    private val items: List<GameData.Server?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Hands the grid scope, index and item to span; the item may be null, and the index must lie
     * within items.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        val item = items[p2]
        return span.invoke(p1, p2, item)
    }
}
