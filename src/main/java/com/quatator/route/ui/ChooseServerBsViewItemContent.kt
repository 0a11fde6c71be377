package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import com.quatator.route.mode.GameData

class ChooseServerBsViewItemContent(
    val items: List<Any>,
    val serverId: Int,
    val gameId: Int,
    val mac: String?,
    val bs: ModalBottomSheetState
) : @Composable LazyGridItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The cast throws if the list holds anything but GameData.Server.
        val item = items[index] as GameData.Server
        // Only the server whose id equals serverId is marked selected.
        val isSelected = item.id == serverId
        ServerItemView(item, isSelected, gameId, mac, bs)
    }
}
