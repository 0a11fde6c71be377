/*
 * Renders one game row of a search result list as a class implementing the composable
 * (LazyItemScope, Int) -> Unit item function, so an instance can be handed straight to a lazy list
 * as item content. It looks up the game at the given index, shows its icon and name, and on tap
 * runs SearchGameSelectAction with the stored os, mac and navController.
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

class SearchGameItem(
    private val items: List<GameData>,
    private val os: String,
    private val mac: String,
    private val navController: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The scope parameter is unused; index must be a valid position in items or this lookup
        // throws.
        val item = items[index]
        Row(
            Modifier
                .padding(start = 16.dp, top = 16.dp, end = 30.dp)
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember(os, item, mac, navController) {
                        // Keyed on all four inputs, so a different game arriving at the same index
                        // gets a fresh handler rather than one still holding the old game.
                        SearchGameSelectAction(os, item, mac, navController)
                    },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Placeholder and error share one image, so loading and failed icons look the same.
            AsyncImage(
                model = item.game_icon, contentDescription = "",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(48.dp)
                    .clip(RoundedCornerShape(4.dp)),
                placeholder = painterResource(id = R.mipmap.ic_ph_large),
                error = painterResource(id = R.mipmap.ic_ph_large)
            )
            Text(text = item.game_name, color = Color(0xFF333333), fontSize = 14.sp)
        }
    }
}
