package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.mode.GameData
import kotlinx.coroutines.launch

/**
 * 游戏卡片
 */
@OptIn(ExperimentalGlideComposeApi::class, ExperimentalMaterialApi::class)
@Composable
fun GameCard(nsPage: MutableState<Int>, bs: ModalBottomSheetState) {
    val model: MainViewModel = viewModel()
    val scope = rememberCoroutineScope()
    // The constant key makes this run once each time GameCard enters composition. The list is
    // fetched only while no game is chosen, so returning to the page keeps the current selection.
    LaunchedEffect(true) {
        if (chooseNsGame.value == null) {
            model.getNsGameList()
        }
    }
    //选中游戏
    LaunchedEffect(chooseNsGame.value) {
        // This runs on every change of chosen game, including the first run when it is still null,
        // so the option returns to "热点" before any new game data arrives.
        selectedOption = "热点"
        chooseNsGame.value?.let { game ->
            if (chooseServer.value == null) {
                chooseServer.value = game.servers?.firstOrNull()
            } else {
                // The previous server is kept only if the new game lists a server with the same
                // id. Otherwise the selection falls back to the new game's first server.
                val server = game.servers?.firstOrNull { s -> s.id == chooseServer.value!!.id }
                if (server == null) {
                    chooseServer.value = game.servers?.firstOrNull()
                }
            }
            //模式列表
            model.getGameMode(game.game_id.toString())
        }
    }
    gameCardContent(scope, bs, nsPage, model)
}
