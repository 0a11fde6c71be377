package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quatator.route.MainActivity
import com.quatator.route.util.deviceLimit

/**
 * Reads deviceLimit once, when this file's top-level state is first initialized. Later changes to
 * deviceLimit reach it only while a member's BusinessChargePage shows, or through changeProduct.
 */
val changePageDeviceNum = mutableStateOf(deviceLimit.value)
/**
 * Shows three columns side by side: labels, current values from deviceLimit and
 * MainActivity.vipTime, and the adjusted values the caller passes in. Reading newDeviceLimit and
 * newVipTime here makes this recompose when the caller changes them.
 */
@Composable
fun ColumnBasedLayout(newDeviceLimit: MutableState<Int>, newVipTime:MutableState<Long>) {
    // Labels use the dark gray, current values the light gray, and adjusted values the blue.
    val color = Color(0xFF333333)
    val color2 = Color(0xFF999999)
    val color3 = Color(0xFF448AFF)
    val rowWidth = 40.dp  // 各单元格的宽度
    val spacerWidth = 90.dp // 各列之间的间隔

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 32.dp),// 填充整个页面宽度
        verticalArrangement = Arrangement.Top,  // 垂直方向顶部对齐
        horizontalAlignment = Alignment.Start  // 水平方向靠左对齐
    ) {
        // 主行（包含三列，每列垂直排列）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start, // 水平方向紧凑排列
            verticalAlignment = Alignment.Top    // 行内顶部对齐
        ) {
            // 第一列（标签）
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 第一行：无文本
                FixedText("", height = rowWidth)
                // 第二行：设备数
                FixedText("设备数", color, false, rowWidth)
                // 第三行：有效期
                FixedText("有效期", color, false, rowWidth)
            }
            // Each column emits its cells in the same order (header, device count, validity) so
            // the rows line up across columns.
            Spacer(modifier = Modifier.width(spacerWidth))
            // 第二列（中部）
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 第一行：当前
                FixedText("当前", color,true, rowWidth)
                // 第二行：当前设备数
                FixedText("${deviceLimit.value}台", color2, false, rowWidth)
                // 第三行：当前有效期
                FixedText(formatVipTime(MainActivity.vipTime.value), color2, false, rowWidth)
            }
            Spacer(modifier = Modifier.width(spacerWidth))
            // Third column: the adjusted values.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 第一行：调整后
                FixedText("调整后", color,true, rowWidth)
                // 第二行：调整后设备数
                FixedText("${newDeviceLimit.value}台", color3, false, rowWidth)
                // 第三行：调整后有效期
                FixedText(formatVipTime(newVipTime.value), color3, false, rowWidth)
            }
        }
    }
}
