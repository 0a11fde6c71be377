package com.quatator.route.ui

import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.AccViewModel

@Composable
fun SpeedChart(
    modifier: Modifier = Modifier
) {
    val viewModel = viewModel<AccViewModel>()
    // 使用LaunchedEffect来启动协程
    LaunchedEffect(true) {
        viewModel.updateChart()
    }
    Canvas(
        modifier = modifier
            .width(310.dp)
            .height(130.dp).clipToBounds()) {
        // 坐标系默认原点为屏幕左上角，向右为正，向下为正
        drawIntoCanvas {
            // The order matters: move the origin to the bottom edge first, then flip. Swapping the
            // two would push all drawing above the canvas.
            it.translate(0f, size.height) // 绘图原点移至左下角
            it.scale(1f, -1f) // Y轴坐标翻转
            // Because the Y axis is already flipped, a positive 10f here moves the origin up, not
            // down. The 35dp shift leaves room on the left for the Y labels.
            it.translate(35.dp.toPx(), 10f) // 绘图零点落在左下角的方格中心
            drawXLine(10f, 10.dp.toPx(), it) // 绘制向量坐标系
            drawTextOfYLeft(viewModel.maxChartY, it)
            drawAfterAccLine(it, viewModel, 30)
        }
    }
}

private fun DrawScope.drawBeforeAccLine(
    canvas: Canvas,
    viewModel: AccViewModel,
    pointNum: Int = 15
) {
    val pointItems = viewModel.beforePingData2
    val line_width = 300f
    val X_SCALE_WIDTH = line_width.dp.toPx() / pointNum
    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 1.dp.toPx()
    linePaint.style = android.graphics.Paint.Style.STROKE
    linePaint.color = android.graphics.Color.argb(255, 182, 70, 70)
    linePaint.isAntiAlias = true

    val beforePath = Path()
    val scaleY = 90.dp.toPx() / viewModel.maxChartY // 最大峰值占90dp高度时每单位y所占像素
    val plt = line_width.dp.toPx() / pointNum

    beforePath.moveTo(0f, pointItems[0] * scaleY)
    for (i in 0 until pointItems.size  - 1) {
        when {
            pointItems[i] == pointItems[i + 1] -> beforePath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
            pointItems[i] < pointItems[i + 1] -> beforePath.cubicTo(
                (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 20f,
                (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 20f,
                ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 20,
                ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 20,
                (i + 1) * X_SCALE_WIDTH,
                pointItems[i + 1] * scaleY,
            )
            else -> beforePath.cubicTo(
                (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 20f,
                (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 20f,
                ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 20,
                ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 20,
                (i + 1) * X_SCALE_WIDTH,
                pointItems[i + 1] * scaleY,
            )
        }

    }
    canvas.nativeCanvas.drawPath(beforePath, linePaint)
}

private fun DrawScope.drawAfterAccLine(
    canvas: Canvas,
    viewModel: AccViewModel,
    pointNum: Int = 15
) {
    val pointItems = viewModel.afterPingData2
    val line_width = 300f
    // This has the same value as plt. For example, 300dp at density 3 is 900px, and with pointNum
    // 30 that gives 30px per point. Points past index pointNum land beyond 300dp and are cut off
    // by clipToBounds.
    val X_SCALE_WIDTH = line_width.dp.toPx() / pointNum
    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 1.dp.toPx()
    linePaint.color = android.graphics.Color.argb(255, 182, 70, 70)
    linePaint.isAntiAlias = true

    val afterPath = Path()
    val afterRangePath = Path()
    // Float divided by Int gives a Float. For example, 270px / 300 = 0.9px per unit. If maxChartY
    // is 0 this becomes Infinity, and the path coordinates turn non-finite.
    val scaleY = 90.dp.toPx() / viewModel.maxChartY // 最大峰值占90dp高度时每单位y所占像素
    val plt = line_width.dp.toPx() / pointNum
    // The gradient runs from the 90dp peak height, at alpha 200, down to the axis, at alpha 10.
    // These are coordinates in the flipped space.
    linePaint.shader = LinearGradient(
         0f, 90.dp.toPx() , 0f, 0f,
         android.graphics.Color.argb(200, 18, 204, 204),
         android.graphics.Color.argb(10, 18, 204, 204),
         Shader.TileMode.CLAMP
    )

    afterPath.moveTo(0f, 0f)
    // This throws when afterPingData2 is empty. A single point draws no segments.
    afterPath.lineTo(0f, pointItems[0] * scaleY)
    afterRangePath.moveTo(0f, pointItems[0] * scaleY)
    for (i in 0 until pointItems.size  - 1) {
        when {
            pointItems[i] == pointItems[i + 1] -> {
                afterPath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
                afterRangePath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
            }
            pointItems[i] < pointItems[i + 1] -> {
                // The control points sit at x_i + w/4 and x_{i+1} − w/4. The ±2 offsets bend each
                // rising or falling step into a slight S shape. Equal neighbours use a straight
                // line instead.
                afterPath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )

                afterRangePath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
            }
            else -> {
                afterPath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
                afterRangePath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
            }
        }

    }
    afterPath.lineTo(300f.dp.toPx(), 0.dp.toPx())
    // The curve ends by dropping to the zero axis at 300dp. That point lines up with the last
    // sample only when there are pointNum + 1 samples.
    afterRangePath.lineTo(300f.dp.toPx(), 0.dp.toPx())

    val rangePaint = android.graphics.Paint()
    rangePaint.strokeWidth = 3.dp.toPx()
    rangePaint.isAntiAlias = true
    rangePaint.style = android.graphics.Paint.Style.STROKE
    rangePaint.apply {
        // The gradient runs along the DrawScope's full diagonal. It is applied in the translated
        // and flipped canvas space, so it is offset from the visible chart.
        shader = LinearGradient(
            0f, 0f, size.width, size.height,
            intArrayOf(android.graphics.Color.argb(255, 25, 89, 165),
                android.graphics.Color.argb(255, 0, 141, 248),
                android.graphics.Color.argb(255, 32, 182, 246),
                android.graphics.Color.argb(255, 67, 207, 254),
                android.graphics.Color.argb(255, 128, 224, 255),
                android.graphics.Color.argb(255, 178, 237, 255),
                android.graphics.Color.argb(255, 204, 243, 255)),
            null,
            Shader.TileMode.CLAMP
        )
    }
    canvas.nativeCanvas.drawPath(afterRangePath, rangePaint)
    rangePaint.style = android.graphics.Paint.Style.FILL
}

/**
 * 绘制Y轴的文字刻度
 */
private fun DrawScope.drawTextOfYLeft(
    maxY: Int,
    canvas: Canvas
) {
    val Y_SCALE_NUM = 3

    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 2f
    linePaint.style = android.graphics.Paint.Style.FILL
    linePaint.shader = LinearGradient(
        0f, 0f, 20f, 15f,
        intArrayOf(
            android.graphics.Color.argb(255, 154, 160, 199), // 第一个颜色
            android.graphics.Color.argb( 255, 154, 160, 199), // 第二个颜色
        ), // 颜色数组
        null,
        Shader.TileMode.CLAMP
    )
    linePaint.textSize = 10.dp.toPx()
    linePaint.isAntiAlias = true

    val rect = android.graphics.Rect()

    // This undoes the accumulated 30dp label shifts, so drawAfterAccLine still starts from the
    // chart origin.
    canvas.save()
    for (i in 0 until Y_SCALE_NUM + 1) {
        if (i > 0 ) {
            // 第一次是零点，及原点。
            val text_move_up_after_first = 30.dp.toPx() // 在第一行刻度开始，每行刻度间隔
            // The shifts add up, so label i sits at i × 30dp. That matches the grid lines and the
            // 90dp peak height.
            canvas.translate(0f, text_move_up_after_first)
        }
        val scaleText: String
        if (i != 0) { // 通过画布移动可以简化这里的计算
            // 刻度值计算：maxY最大刻度为所展示数字的上限；Y_SCALE_NUM为可展示的刻度创数量，要算上刻度值的0
            scaleText = "${(maxY / Y_SCALE_NUM) * i}"
        } else {
            scaleText = "$i" // 在Y轴的第一个点刻度为0
        }
        canvas.save()
        // Text drawn on the flipped canvas would be upside down, so it is flipped back. That also
        // negates Y, so the label's vertical centre sits about 10px below the current grid line.
        canvas.scale(1f, -1f) // 文字翻正显示
        linePaint.getTextBounds(scaleText, 0, scaleText.length, rect)
        canvas.nativeCanvas.drawText(
            scaleText,
            -rect.width().toFloat() - 42f, // X轴
            (rect.height().toFloat() / 2) - 10f, // Y轴
            linePaint
        )
        canvas.restore()
    }
    canvas.restore()
}

private fun DrawScope.drawXLine(
    x_scaleWidth: Float, // 每个刻度宽度
    marginToLeft: Float, // 绘图原点与左侧留白宽度
    canvas: Canvas
) {
    val paint = androidx.compose.ui.graphics.Paint().apply {
        strokeWidth = 1.dp.toPx()
        style = PaintingStyle.Stroke
        color = Color(57, 75, 86, 255)
    }
    // The grid stops 80px short of the right edge, after the left margin.
    val length = size.width - marginToLeft - 80f
    // 绘制0刻度线
    val line_zero = androidx.compose.ui.graphics.Path().apply {
        lineTo(length, 0f)
    }
    canvas.drawPath(line_zero, paint) // 绘制底部 0刻度线

    // 绘制其余刻度线
    canvas.save()
    // These are three lines at 30, 60 and 90dp above the zero line. Changing the count or spacing
    // needs the same change in drawTextOfYLeft.
    for (i in 0 until 3) {
        canvas.translate(0f, 30.dp.toPx())
        canvas.drawPath(line_zero, paint)
    }
    canvas.restore()
}
