/*
 * Looks up the client at a grid index and returns its span, passing the span scope through
 * unchanged.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.quatator.route.mode.ClientData

@Suppress("ClassName")
class BindDeviceListItemSpan(
    private val span: LazyGridItemSpanScope.(ClientData) -> GridItemSpan,
    private val items: List<ClientData>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
