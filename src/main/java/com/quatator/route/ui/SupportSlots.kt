/*
 * Holds an app-bar actions slot whose composable lambda emits no content at all.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object SupportSlots {
  /**
   * Draws nothing, leaving the support page app bar with no actions.
   */
  val supportAppBarActions: @Composable RowScope.() -> Unit = {
  }
}
