/*
 * Provides slot lambdas for the login screens. Each takes a RowScope receiver, so they fit
 * Row-based slots such as button content, and the labels differ only in their fixed text.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object LoginSlots {
  /**
   * Draws nothing, leaving the login app bar without action icons.
   */
  val loginAppBarActions: @Composable RowScope.() -> Unit = {
  }
  /**
   * Button label lambdas. White 16sp text assumes a coloured button background, since white text
   * is invisible on white.
   */
  val loginButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "登录", color = Color.White, fontSize = 16.sp)
  }
  /**
   * This label has the same colour and size as loginButtonLabel; only the text differs.
   */
  val continueButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "继续", color = Color.White, fontSize = 16.sp)
  }
  val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "保存", color = Color.White, fontSize = 16.sp)
  }
}
