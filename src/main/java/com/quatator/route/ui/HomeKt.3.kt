package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatator.route.mode.GameData

/**
 * 选服 bs
 */
@Composable
fun ChooseServerBsView(
    server: List<GameData.Server>?,
    serverId: Int,
    gameId: Int,
    mac: String,
    bs: ModalBottomSheetState
) {

    // Inset padding comes first, so the 16dp and 24dp padding is added above the navigation bar
    // rather than overlapping it.
    Box(
        modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //选服 text
            Text(
                text = "选择区服",
                modifier = Modifier,
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 12.sp
                )
            )
            //区服
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A null list leaves the grid empty, while the title and bottom spacer still show.
                server?.let {
                    // Keys come from item.id, so ids must be unique within the list; a repeated id
                    // makes the grid throw.
                    itemsIndexed(
                        items = server,
                        key = { _: Int, item: GameData.Server ->
                            item.id
                        },
                        itemContent = {
                                index: Int, item: GameData.Server ->
                            ChooseServerBsViewItem(server, serverId, gameId, mac,bs)
                            .invoke(index, item)
                        })
                }
            }
            // Fixed 60dp gap kept below the grid at the sheet's bottom.
            Spacer(modifier = Modifier.height(60.dp))
        }
    }

}
/**
 * Returns an (index, item) lambda that the grid calls right away for each cell, with the whole
 * list, selection ids, mac and sheet state captured.
 */
private fun ChooseServerBsViewItem(
    data: List<GameData.Server>,
    serverId: Int,
    gameId: Int,
    mac: String,
    bsState: ModalBottomSheetState,
) = { index: Int, item: GameData.Server ->

}
