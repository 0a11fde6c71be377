/*
 * Wraps content in a Material 3 theme whose light color scheme is built from Color.kt's values,
 * with default typography, and re-exports three palette values under capitalized names.
 */
package com.quatator.route.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here keep the lightColorScheme defaults.
 */
private val RouteColorScheme = lightColorScheme(
    primary = BtnBlue,
    onPrimary = Color.White,
    background = Color(0xFFF5F8FC),
    onBackground = titleBlack,
    surface = Color.White,
    onSurface = titleBlack,
)

@Composable
fun RouteTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = RouteColorScheme,
        typography = Typography(),
        content = content
    )
}

// 同名大写写法（与 Color.kt 中的小写名同值）
val TitleBlack = titleBlack
val StartBtnBg = startBtnBg
val LoginBgBrush = loginBgBrush
