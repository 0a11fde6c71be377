package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatator.route.mode.GameData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Kept at file level, so the choice outlives any single composition.
 */
private val chooseNsGameState = mutableStateOf<GameData?>(null)

private val selectedOptionState = mutableStateOf<String>("热点") // 默认选中“热点”

private val chooseServerState = mutableStateOf<GameData.Server?>(null)

@Composable
fun NsMainPage() {

    //主页面
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

        }
    }
}

/**
 * Returns the same file-level state object on every read, so writes through it recompose every
 * composable reading it.
 */
val chooseNsGame: MutableState<GameData?>
    get() = chooseNsGameState

var accScope: CoroutineScope? = null

val isNsConnected = mutableStateOf(false)

/**
 * Reads inside a composable subscribe to the backing state, so each set recomposes those readers.
 */
var selectedOption: String
    get() = selectedOptionState.value
    set(value) {
        selectedOptionState.value = value
    }

val chooseServer: MutableState<GameData.Server?>
    get() = chooseServerState
