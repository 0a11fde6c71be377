/*
 * Renders one tappable row of a game list, showing the icon and name of the game at index. Tapping
 * the row records that game against chooseGameMac in chooseGameClientList and then pops the
 * navigation back stack, closing this screen.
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

@Composable
fun LazyItemScope.ChooseGameListItem(
    index: Int,
    items: List<GameData>,
    chooseGameMac: String,
    navController: NavHostController,
) {
    val item = items[index]
    // Remembered so the same source survives recomposition; it is paired with a null indication so
    // taps draw no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .padding(start = 16.dp, top = 16.dp, end = 30.dp)
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource, indication = null //去除点击效果
            ) {
                // Avoids a second entry for the same mac: an existing entry has its game replaced,
                // otherwise a new entry is appended.
                if (chooseGameClientList
                        .map { it.mac }
                        .contains(chooseGameMac)
                ) {
                    // first takes the earliest matching entry; the contains check above guarantees
                    // a match, so first cannot throw here.
                    chooseGameClientList
                        .first { it.mac == chooseGameMac }
                        .game = item
                } else {
                    chooseGameClientList.add(ChooseGameListData(mac = chooseGameMac, game = item))
                }
                // Runs after either branch, so the screen closes only once the choice is stored.
                navController.popBackStack()
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same placeholder image shows while the icon loads and if loading fails.
        AsyncImage(
            model = item.game_icon,
            contentDescription = "",
            modifier = Modifier
                .padding(end = 12.dp)
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp)),
            placeholder = painterResource(id = R.mipmap.ic_ph_large),
            error = painterResource(id = R.mipmap.ic_ph_large),
        )
        Text(
            text = item.game_name,
            fontSize = 14.sp,
            color = Color( 0xFF333333)
        )
    }
}
