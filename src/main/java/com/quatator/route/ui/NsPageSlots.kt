/*
 * Holds the one-tap button label as a RowScope composable lambda, so it can be passed straight as
 * a Button's content.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object NsPageSlots {
  /**
   * Label for the one-tap speed-up button. White text with default size and weight.
   */
  val oneClickAccelerateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "一键加速", color = Color.White)
  }
}
