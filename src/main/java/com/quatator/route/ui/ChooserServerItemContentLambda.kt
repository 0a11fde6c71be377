package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import com.quatator.route.mode.GameData

@OptIn(ExperimentalMaterialApi::class)
class ChooserServerItemContentLambda(
    private val items: List<GameData.Server>,
    private val bs: ModalBottomSheetState,
    private val onGameClick: (server: GameData.Server) -> Unit
) {
    /**
     * The grid scope is unused; every item is rendered with the false (not selected) flag.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        ServerItemView(item, false, bs, onGameClick)
    }
}
