/*
 * Holds three composable slot lambdas that a WebView screen can plug in: two fill a modal bottom
 * sheet's column and one fills an app bar's row of actions. All three are empty, so each slot
 * draws nothing.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable

internal object WebViewSlots {
  /**
   * Receives the sheet state but never reads it, so this sheet renders empty and cannot close
   * itself.
   */
  val webViewSheetContentFirst: @Composable ColumnScope.(sheetState: ModalBottomSheetState) -> Unit =
    { sheetState ->
    }
  val webViewAppBarActions: @Composable RowScope.() -> Unit = {
  }
  /**
   * Same as the first sheet: sheetState is unused and nothing is drawn.
   */
  val webViewSheetContentSecond: @Composable ColumnScope.(sheetState: ModalBottomSheetState) -> Unit =
    { sheetState ->
    }
}
