/*
 * Supplies two slot lambdas for the home screen. The receiver scopes tie each one to its slot: an
 * empty ColumnScope body for the bottom sheet and a LazyItemScope spacer item.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HomeSlots {
  /**
   * Empty sheet body: the home bottom sheet renders no content.
   */
  val homeSheetContent: @Composable ColumnScope.() -> Unit = {}
  /**
   * A 60dp spacer used as a lazy-list item, adding fixed space inside the list.
   */
  val homeListSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(60.dp))
  }
}
