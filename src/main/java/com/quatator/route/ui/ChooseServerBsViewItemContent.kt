package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.MainViewModel
import com.quatator.route.accListData
import com.quatator.route.mode.GameData

class ChooseServerBsViewItemContent(
    val items: List<Any>,
    val serverId: Int,
    val gameId: Int,
    val mac: String?,
    val bs: ModalBottomSheetState
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val viewModel: MainViewModel = viewModel()
        // The cast throws if the list holds anything but GameData.Server.
        val item = items[index] as GameData.Server
        // Only the server whose id equals serverId is marked selected.
        val isSelected = item.id == serverId
        ServerItemView(item, isSelected, bs) { server ->
            // The picked server is recorded, the device's button marked busy, then the
            // acceleration of chooseServerGame starts; the second argument is true only when the
            // device has no acceleration record yet.
            chooseServerGameSelectedServer.value = server.id
            startAccClick()
            chooseServerGame.value?.let { game ->
                viewModel.accelerate(game, accListData.value.none { it.client.mac == mac })
            }
        }
    }
}
