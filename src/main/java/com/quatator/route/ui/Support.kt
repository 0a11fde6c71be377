/*
 * Draws a full-screen column painted with the loginBgBrush gradient, holding a transparent app bar
 * with an empty title and actions block above an empty, horizontally centred column.
 */
package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.quatator.route.ui.theme.loginBgBrush

@Composable
fun SupportRouterListPage() {
    // The key state is kept by remember across recompositions and begins as an empty string.
    val key = remember { mutableStateOf("") }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // fillMaxSize comes before background in the modifier chain, so the brush paints the whole
    // screen area rather than just the content's size.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(loginBgBrush)) {
        AppBar("", Color.Transparent, actions = {
        })
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        }
    }
}
