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
 * Held at file level rather than in remember, so the chosen game and server persist after GameCard
 * leaves composition and are shared with any code that reads them.
 */
val chooseNsGame: MutableState<GameData?> = mutableStateOf(null)
/**
 * Paired with chooseNsGame. The effect below keeps it pointing at one of the chosen game's
 * servers, or null.
 */
val chooseServer: MutableState<GameData.Server?> = mutableStateOf(null)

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
        setSelectedOption("热点")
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
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            border = null,
            elevation = 1.dp
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // show and hide are suspend calls, so they run in the composable's
                                // scope. Each tap toggles the sheet.
                                if (bs.isVisible) bs.hide() else bs.show()
                            }
                        },
                        shape = RoundedCornerShape(32.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {


                            GlideImage(
                                model = chooseNsGame.value?.game_cover.orEmpty(),
                                contentScale = ContentScale.Crop,
                                contentDescription = "image",


                                modifier = Modifier
                                    .padding(10.dp, 12.dp, 10.dp, 12.dp)
                                    .width(48.dp)
                                    .height(48.dp)

                            )

                            Column(verticalArrangement = Arrangement.Center) {

                                Text(
                                    chooseNsGame.value?.game_name.toString(),
                                    fontSize = 16.sp,
                                    color = Color(
                                        0xFF0095FF
                                    ),
                                    modifier = Modifier.padding(top = 12.dp, end = 10.dp)
                                )

                                // Only an explicit false counts as available. A null server or a
                                // null maintained flag both show "维护".
                                Text(
                                    if (chooseServer.value?.maintained == false)
                                        chooseServer.value?.game_server.toString() else "维护",
                                    modifier = Modifier.padding(
                                        top = 2.dp,
                                        bottom = 12.dp,
                                        end = 10.dp
                                    ),
                                    color = Color(
                                        0xFF8A8A8A
                                    ),
                                    fontSize = 12.sp
                                )
                            }


                            Spacer(modifier = Modifier.width(10.dp))
                            Icon(
                                painter = painterResource(id = R.drawable.icon_arr_r),
                                modifier = Modifier.size(32.dp),
                                contentDescription = "", tint = Color(0xFF8A8A8A)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                        }

                    }
                    // This sets nsPage to 1 on every click. The label below changes with the
                    // maintenance state, but the action does not.
                    TextButton(
                        onClick = {
                            nsPage.value = 1
                        },
                        modifier = Modifier
                            .height(48.dp)
                            .width(88.dp),
                        shape = RoundedCornerShape(32.dp)
                    ) {
                        // This uses the same availability rule as the server line above, so both
                        // labels always agree.
                        Text(
                            text = if (chooseServer.value?.maintained == false) "开启游戏" else "维护",
                            color = Color.White,
                            fontSize = 14.sp
                        )

                    }
                }

            }

        }

        Text(
            text = "暂时只支持switch加速",
            color = Color(0xFF999999),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 13.dp),
        )

    }
}
