package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.quatator.route.R
import com.quatator.route.mode.GameData
import com.quatator.route.ui.theme.lightBaseCard
import com.quatator.route.ui.theme.textDegGray
import com.quatator.route.ui.theme.themeTransparent
import com.quatator.route.ui.theme.titleBlack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Opens the server chooser sheet from a game card click.
private fun launchSheetAction(scope: CoroutineScope, state: ModalBottomSheetState) {
    // show() suspends until the sheet animation finishes, so it needs a coroutine.
    scope.launch {
        state.show()
    }
}

@Composable
fun ChooserServerBsView(
    game: GameData,
    bs: ModalBottomSheetState,
    onGameClick: (GameData.Server)->Unit
) {
    // navigationBarsPadding keeps the sheet content above the system navigation bar.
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
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The empty description marks the icon as decorative for accessibility services.
                AsyncImage(
                    model = game.game_icon,
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(48.dp)
                )
                Text(
                    text = "选择区服",
                    style = TextStyle(color = titleBlack, fontSize = 14.sp)
                )
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .padding(top = 21.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // When servers is null the grid has no items, but the header and bottom spacer are
                // still shown.
                game.servers?.also { servers ->
                    // 选择区服 Item 布局
                    itemsIndexed(servers) { _, server ->
                        // Each cell is a ServerItemView: it hands the server to onGameClick, then
                        // hides the sheet.
                        ServerItemView(server, false, bs, onGameClick)
                    }
                }
            }
            Spacer(modifier = Modifier.height(60.dp))
        }
    }
}
