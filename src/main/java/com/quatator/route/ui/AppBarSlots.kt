/*
 * Supplies one shared, empty actions lambda, so an app bar can take a toolbar slot that renders
 * nothing.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Draws nothing, so whatever slot receives it shows no action icons. Being a field of an object,
 * the same lambda instance is handed over every time.
 */
internal object AppBarSlots {
  val appBarActions: @Composable RowScope.() -> Unit = {
  }
}
