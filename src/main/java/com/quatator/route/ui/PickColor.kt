package com.quatator.route.ui

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 颜色选择示例页面。
 */
@Composable
fun MyColorPickerPage(
    modifier: Modifier = Modifier,
    initialColor: Color = Color.Red, // 设置一个初始颜色
    onColorChanged: (Color) -> Unit = {}
) {
    // 将初始颜色转换为HSV的初始值
    val initialHsv = remember { colorToHsvArray(initialColor) }
    // Keyed on nothing, so a later initialColor passed by the caller is ignored; only the first
    // one seeds the state.
    var currentHue by remember { mutableStateOf(initialHsv[0]) }
    var currentSaturation by remember { mutableStateOf(initialHsv[1]) }
    var currentValue by remember { mutableStateOf(initialHsv[2]) }

    // 使用derivedStateOf根据HSV计算当前颜色
    val actualColor by remember(currentHue, currentSaturation, currentValue) {
        derivedStateOf {
            Color.hsv(currentHue, currentSaturation, currentValue)
        }
    }

    // Also runs on first composition, so onColorChanged gets the initial color once before any
    // touch. Only hue and saturation change in this page, so value stays at its initial level.
    LaunchedEffect(actualColor) {
        onColorChanged(actualColor)
    }

    Surface(
        modifier = modifier
            .fillMaxSize(),
        color = MaterialTheme.colorScheme.background // 使用主题背景色
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- 1. 颜色选择器 ---
            HueSaturationWheelPicker(
                diameter = 250.dp,
                currentHue = currentHue,
                currentSaturation = currentSaturation,
                onHueSaturationChanged = { h, s ->
                    currentHue = h
                    currentSaturation = s
                }
            )

            // --- 2. 颜色预览 ---
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(actualColor, CircleShape)
            )

            // --- 3. 显示颜色值 ---
            SimpleColorValuesDisplay(actualColor)
        }
    }
}

/**
 * 一个极简的Composable，用于显示颜色的 HEX、RGB 和 HSV 值。
 *
 * @param color 要显示其值的 Compose Color 对象。
 */
@Composable
fun SimpleColorValuesDisplay(
    color: Color
) {
    // 获取颜色的各分量 (0-255)，Compose的Color是0f-1f，乘以255再取整
    val red = (color.red * 255).roundToInt()
    // Like red, these round to the nearest 8-bit step, as the drawn color does: 0.5f gives 128.
    val green = (color.green * 255).roundToInt()
    val blue = (color.blue * 255).roundToInt()

    // Calculate HSV using Android Native Libraries
    // Store HSV values in an array
    val hsv = remember(color) {
        // Recomputed from the rounded RGB, so the shown hue can differ slightly from the wheel's
        // hue.
        colorToHsvArray(color)
    }

    // 格式化 HEX 字符串，确保两位数，并强制大写更标准
    val hex = String.format("#%02X%02X%02X", red, green, blue).uppercase()

    // 显示颜色值
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // HEX Value
        Text(
            text = "HEX: $hex",
            style = MaterialTheme.typography.bodyLarge
        )
        // RGB Value
        Text(
            text = "RGB: ($red, $green, $blue)",
            style = MaterialTheme.typography.bodyMedium
        )
        // HSV Value (角度取整，百分比取整)
        val hDegrees = hsv[0].roundToInt()
        // E.g. 0.456 → 46%.
        val sPercent = (hsv[1] * 100).roundToInt()
        val vPercent = (hsv[2] * 100).roundToInt()
        Text(
            text = "HSV: (${hDegrees}°, ${sPercent}%, ${vPercent}%)",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * 将 Compose Color 转换为 Android HSV FloatArray。
 * Hue (色相): 0-360度
 * Saturation (饱和度): 0.0-1.0
 * Value (明度): 0.0-1.0
 */
fun colorToHsvArray(color: Color): FloatArray {
    val hsv = FloatArray(3)
    // Android's Color.RGBToHSV expects 0-255 RGB values
    val red = (color.red * 255).roundToInt()
    val green = (color.green * 255).roundToInt()
    val blue = (color.blue * 255).roundToInt()
    // Fills hsv in place: hue 0..360, saturation and value 0..1. The 0..255 integer step loses
    // precision, so a round trip is not exact.
    AndroidColor.RGBToHSV(red, green, blue, hsv)
    return hsv
}

/**
 * 色相-饱和度 色轮选择器。
 *
 * @param modifier Modifier，用于外部样式控制。
 * @param diameter 色轮的直径。
 * @param currentHue 当前选中的色相 (0-360)。
 * @param currentSaturation 当前选中的饱和度 (0.0-1.0)。
 * @param onHueSaturationChanged 当色相或饱和度变化时的回调。
 */
@Composable
fun HueSaturationWheelPicker(
    modifier: Modifier = Modifier,
    diameter: Dp,
    currentHue: Float,
    currentSaturation: Float,
    onHueSaturationChanged: (Float, Float) -> Unit // (selectedHue, selectedSaturation)
) {
    val density = LocalDensity.current
    val diameterPx = with(density) { diameter.toPx() }
    val radiusPx = diameterPx / 2f

    // 内部状态，跟踪选择器指示器的角度和饱和度比例
    var currentSelectorAngleRad by remember(currentHue) { mutableStateOf(currentHue * (Math.PI.toFloat() / 180f)) }
    var currentSaturationRatio by remember(currentSaturation) { mutableStateOf(currentSaturation.coerceIn(0f,1f)) }


    val indicatorRadiusOuter = with(density) { 10.dp.toPx() }
    val indicatorRadiusInner = with(density) { 7.dp.toPx() }
    val indicatorStrokeWidth = with(density) { 1.5.dp.toPx() }

    Box(modifier = modifier.size(diameter), contentAlignment = Alignment.TopStart) { // Align content to TopStart for absolute positioning
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(radiusPx) {
                    // Taps up to half the indicator radius (5dp) past the rim are accepted. Taps
                    // further out are ignored.
                    detectTapGestures(onTap = { offset -> // offset is relative to Canvas origin (0,0)
                        val centerX = radiusPx // radiusPx is half of diameterPx, represents the center
                        val centerY = radiusPx
                        val dx = offset.x - centerX
                        val dy = offset.y - centerY
                        val distFromCenter = sqrt(dx * dx + dy * dy)

                        // Allow slightly beyond radius for easier tapping at the very edge
                        if (distFromCenter <= radiusPx + indicatorRadiusOuter * 0.5f) {
                            // atan2 returns -π..π. Adding 2π maps it to 0..2π, so hue covers
                            // 0..360. Screen y grows downward, so angles run clockwise, the same
                            // way the sweep gradient is laid out. A tap straight below the center
                            // gives π/2, which is 90°.
                            var angle = atan2(dy, dx)
                            if (angle < 0) angle += (2 * Math.PI.toFloat())
                            val newHue = Math.toDegrees(angle.toDouble()).toFloat().coerceIn(0f, 360f)
                            // Taps in that extra band are clamped, so they give saturation 1, not
                            // more.
                            val newSaturation = (distFromCenter.coerceAtMost(radiusPx) / radiusPx).coerceIn(0f, 1f)

                            onHueSaturationChanged(newHue, newSaturation)
                        }
                    })
                }
                .pointerInput(radiusPx) { // Key for drag gestures only needs radius
                    // Unlike taps, drags have no outer limit. A finger outside the circle still
                    // sets the hue by its angle, with saturation held at 1. Only onDrag reports,
                    // so the point where the drag began is not applied.
                    detectDragGestures(onDrag = { change, _ -> // dragAmount is relative, not used directly for absolute positioning here
                        val dx = change.position.x - radiusPx
                        val dy = change.position.y - radiusPx
                        val distFromCenter = sqrt(dx * dx + dy * dy).coerceAtMost(radiusPx)

                        var angle = atan2(dy, dx)
                        if (angle < 0) angle += (2 * Math.PI.toFloat())
                        val newHue = Math.toDegrees(angle.toDouble()).toFloat().coerceIn(0f,360f)
                        val newSaturation = (distFromCenter / radiusPx).coerceIn(0f, 1f)

                        onHueSaturationChanged(newHue, newSaturation)

                        change.consume()
                    })
                }
        ) {
            // Center at (radius, radius) relies on the canvas matching the diameter, which
            // size(diameter) plus matchParentSize gives.
            val wheelCenter = Offset(radiusPx, radiusPx)

            // 1. 绘制色相彩虹
            val hueColors = (0..360 step 5).map { hueDegrees ->
                Color.hsv(hueDegrees.toFloat(), 1f, 1f)
            }

            // The stops run 0, 5 … 360, 73 colors in all. The last one equals the first, so there
            // is no seam at 0°.
            drawCircle(
                brush = Brush.sweepGradient(
                    colors = hueColors,
                    center = wheelCenter
                ),
                radius = radiusPx,
                center = wheelCenter
            )

            // 2. 绘制饱和度（中心白色渐变）
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White, Color.White.copy(alpha = 0f)),
                    center = wheelCenter,
                    radius = radiusPx
                ),
                radius = radiusPx,
                center = wheelCenter
            )

            // 3. 绘制选择器指示器
            // Using computed currentSelectorAngleRad and currentSaturationRatio for indicator position
            val indicatorDistanceNominal = currentSaturationRatio * radiusPx
            // E.g. saturation 0.5 on a 250dp wheel puts the indicator 62.5dp from the center.
            val indicatorXNominal = wheelCenter.x + indicatorDistanceNominal * cos(currentSelectorAngleRad)
            val indicatorYNominal = wheelCenter.y + indicatorDistanceNominal * sin(currentSelectorAngleRad)


            // The color of the thumb should represent the color selected by the wheel
            val selectedColor = Color.hsv(currentHue, currentSaturation, 1f)
            // Determine outline color based on selected color's luminance for better visibility
            val outlineColor = when {
                // Checked first, so near-white picks get a dark gray ring even though the next
                // branch would also be false for them.
                selectedColor.luminance() > 0.85f && currentSaturation < 0.15f -> Color.DarkGray // For white/yellowish
                selectedColor.luminance() < 0.5f  -> Color.White // For dark colors
                else -> Color.Black // Default for mid-tones
            }

            // The ring is centered on 10dp with a 1.5dp stroke, spanning about 9.25–10.75dp. The
            // 7dp fill below leaves a band of wheel visible between them.
            drawCircle(
                color = outlineColor,
                radius = indicatorRadiusOuter,
                center = Offset(indicatorXNominal, indicatorYNominal),
                style = Stroke(width = indicatorStrokeWidth)
            )
            drawCircle(
                color = selectedColor,
                radius = indicatorRadiusInner,
                center = Offset(indicatorXNominal, indicatorYNominal)
            )
        }
    }
}
