/*
 * Draws a top bar whose background also fills the status-bar area, with a one-line title, a back
 * arrow and caller-supplied actions. A tap on the arrow first runs the caller's callback. It then
 * steps back in the given web view's history if it can, and otherwise asks the current main
 * activity to handle back.
 */
package com.quatator.route.ui

import android.webkit.WebView

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quatator.route.MainActivity
import com.quatator.route.util.logD

@Composable
fun AppBar(
    title: String,
    color: Color = Color.White,
    iconColor: Color = Color.Black,
    webView: WebView? = null,
    clickBack: () -> Unit = {},
    actions: @Composable (RowScope.() -> Unit) = {},
) {

    Column {
        // The spacer's height is only the status-bar inset, painted in the bar colour so the bar
        // appears to extend under the status bar.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .background(color)
                .statusBarsPadding()
        )

        // The title is always black and bold whatever colour is passed; iconColor tints only the
        // arrow.
        TopAppBar(
            title = {
                Text(
                    text = title,
                    modifier = Modifier,
                    style = TextStyle(color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            },
            navigationIcon = {
                IconButton(onClick = {
                    with(clickBack) {
                        // The caller's callback always runs first, before any web view or activity
                        // navigation.
                        invoke()

                        // Tracks whether back was already handled, so the fallback below does not
                        // fire a second back press.
                        var isBack = false

                        // Prefer navigating back inside the web view; otherwise leave the screen
                        webView?.let {
                            "it.canGoBack() :${it.canGoBack()}".logD()
                            if (it.canGoBack()) {
                                it.goBack()
                                isBack = true
                            } else {
                                // onBackPressed returns Unit, so this is true whenever
                                // mainActivity is set, meaning the back press was dispatched.
                                isBack = MainActivity.mainActivity?.onBackPressed() != null
                            }
                        }

                        // Reached only when no web view was passed, or when mainActivity was null,
                        // in which case this call does nothing either.
                        if (!isBack) {
                            MainActivity.mainActivity?.onBackPressed()
                        }

                    }
                }) {
                    // A null content description leaves the arrow without an accessibility label.
                    Icon(Icons.Default.ArrowBack, null, tint = iconColor)
                }
            },
            actions = actions,
            backgroundColor = color,
            elevation = 0.dp
        )
    }
}
