/*
 * Draws one lazy-list row for a game: a 48 dp rounded icon loaded asynchronously from game_icon,
 * followed by game_name in 14 sp grey text. Tapping anywhere on the full-width row runs the
 * handler built by ChooseNsGameAction from the row's game and the navController.
 */
package com.quatator.route.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import coil3.compose.AsyncImage

import com.quatator.route.R
import com.quatator.route.mode.GameData

/**
 * Declared on LazyItemScope, so it can only be called with a lazy list item scope as receiver,
 * though the body uses no member of that scope.
 */
@Composable
fun LazyItemScope.ChooseNsGameListItem(
    items: List<GameData>,
    index: Int,
    navController: NavHostController,
) {
    // index must be a valid position in items; an out-of-range index throws before the row is
    // drawn.
    val data = items[index]
    Row(
        Modifier
            .padding(start = 16.dp, top = 16.dp, end = 30.dp)
            .fillMaxWidth()
            .clickable(
                interactionSource = remember {
                    // Remembered without keys, so one source instance survives recompositions;
                    // with indication set to null, taps show no visual feedback.
                    MutableInteractionSource()
                },
                indication = null,
                onClick = remember(data, navController) {
                    // Keyed on data and navController, so the handler is rebuilt only when the
                    // row's game or controller changes, not on every recomposition.
                    ChooseNsGameAction(data, navController)
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same image serves as placeholder and error, so a slow or failed load still shows a
        // 48 dp image in the icon's place.
        AsyncImage(
            model = data.game_icon, contentDescription = "",
            modifier = Modifier
                .padding(end = 12.dp)
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp)),
            placeholder = painterResource(id = R.mipmap.ic_ph_large),
            error = painterResource(id = R.mipmap.ic_ph_large)
        )
        Text(text = data.game_name, color = Color(0xFF333333), fontSize = 14.sp)
    }
}
