/*
 * Gives the business-bind screen a RowScope composable value to pass where an action row is
 * expected.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Draws nothing, so the business-bind app bar gets an empty action row. The object field holds one
 * lambda instance.
 */
internal object BusinessBindSlots {
  val businessBindActions: @Composable RowScope.() -> Unit = {
  }
}
