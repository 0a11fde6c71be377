/*
 * Builds a reusable app-bar action: a 16dp search image with 20dp end padding that, when tapped,
 * calls JumpTo with a fixed route and shows no press ripple.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quatator.route.util.JumpTo

/**
 * The slot is stored as a val in a singleton, so every caller gets the same lambda instance, and
 * its RowScope receiver lets it be placed directly in a row of bar actions.
 */
internal object ChooseGameSlots {
  /**
   * The search icon for the game-choice app bar. Tapping it navigates with the route string passed
   * exactly as written.
   */
  val chooseGameSearchAction: @Composable RowScope.() -> Unit = {
    val interactionSource = remember {
      // remember keeps one interaction source across recompositions. Without it, a new one would
      // be made on each pass.
      MutableInteractionSource()
    }
    Image(painter = painterResource(id = com.quatator.route.R.mipmap.ic_home_search),
      contentDescription = "",
      modifier = Modifier
        .padding(end = 20.dp)
        .size(16.dp)
        .clickable(interactionSource = interactionSource, indication = null) {
          // The tap has no visual feedback because indication is null, so the remembered
          // interaction source only feeds the clickable.
          JumpTo(
            "SearchGamePage/switch/mac"
          )
        },
      contentScale = ContentScale.Crop
    )
  }
}
