/*
 * Defines the app's palette as top-level values: solid colors for text and cards, horizontal Brush
 * gradients for buttons, and a vertical gradient for the login background; Theme.kt maps some of
 * them into the Material scheme.
 */
package com.quatator.route.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 文字颜色
val titleBlack = Color(0xFF1A1A1A)
val TitleBlack2 = Color(0xFF333333)
val TitleGray = Color(0xFF999999)
val textDegGray = Color(0xFF666666)
val grayB6 = Color(0xFFB6B6B6)
val grayD8 = Color(0xFFD8D8D8)
val themeTransparent = Color.Transparent
val lightBaseCard = Color(0xFFF5F7FA)
val BtnBlue = Color(0xFF2777FE)

// 按钮背景
val startBtnBg = Brush.horizontalGradient(listOf(Color(0xFF4A9BFF), Color(0xFF2777FE)))
val startBtnUnClickBg = Brush.horizontalGradient(listOf(Color(0xFFA9CBFF), Color(0xFF9DBFFE)))
/**
 * Two equal stops give a flat fill typed as Brush, for places that expect a gradient.
 */
val WhiteBtnBg = Brush.horizontalGradient(listOf(Color.White, Color.White))
val transBtnBg = Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
val whiteBgGrayBrush = Brush.horizontalGradient(listOf(Color(0xFFF2F3F5), Color(0xFFF2F3F5)))
val chargeBtnBg = Brush.horizontalGradient(listOf(Color(0xFFFFD9A0), Color(0xFFF5B45C)))

// 页面背景
val loginBgBrush = Brush.verticalGradient(listOf(Color(0xFFDCEBFF), Color(0xFFF5F8FC), Color(0xFFF5F8FC)))
