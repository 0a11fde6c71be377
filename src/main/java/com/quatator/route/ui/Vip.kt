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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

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

/**
 * 修改 "yyyy-MM-dd HH:mm:ss" 格式的时间字符串，向后加上指定的秒数。
 *
 * @param dateTimeString 原始时间字符串，格式必须严格为 "yyyy-MM-dd HH:mm:ss"。
 * @param secondsToAdd 要向后推移的秒数（可以为负数，表示向前推移）。
 * @return 修改后的时间字符串。如果输入格式不正确，则返回原始字符串。
 */
fun modifyDateTimeStringBySeconds(
    dateTimeString: String,
    secondsToAdd: Long
): String {
    // 1. 定义时间格式器
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    return try {
        // 2. 将字符串解析为 LocalDateTime 对象
        val originalDateTime = LocalDateTime.parse(dateTimeString, formatter)

        // 3. 使用 plusSeconds() 添加指定的秒数
        val modifiedDateTime = originalDateTime.plusSeconds(secondsToAdd)

        // 4. 将修改后的 LocalDateTime 对象再次格式化为字符串
        modifiedDateTime.format(formatter)
    } catch (e: Exception) {
        // 捕获格式不匹配或其他解析错误
        e.printStackTrace()
        // A failed parse gives back the input unchanged, so callers cannot tell it apart from
        // adding zero seconds.
        dateTimeString // 返回原始字符串
    }
}

/**
 * 将总分钟数格式化为以"天"、"小时"或"分钟"为单位的字符串，仅显示整数部分。
 *
 * 单位转换:
 * - 1天 = 24小时 = 1440分钟
 *
 * @param totalMinutes 待格式化的总分钟数 (Long)。
 * @return 格式化后的时间字符串。
 */
fun formatVipTime(totalMinutes: Long?): String {
    // 常量定义：转换单位
    val MINUTES_PER_HOUR = 60L
    val MINUTES_PER_DAY = 60L * 24L // 1440 minutes = 1 day

    // 确保时间为非负数
    if (totalMinutes == null || totalMinutes < 0) {
        return "0分钟"
    }
    // Only the largest unit is shown, truncated: 1500 gives "1天" and 90 gives "1小时".
    return when {
        // Case 1: 大于或等于一天
        totalMinutes >= MINUTES_PER_DAY -> {
            // 计算天数并直接获取整数部分 (Int)
            val days = (totalMinutes / MINUTES_PER_DAY).toInt()
            "${days}天"
        }

        // Case 2: 大于或等于一小时 (但小于一天)
        totalMinutes >= MINUTES_PER_HOUR -> {
            // 计算小时数并直接获取整数部分 (Int)
            val hours = (totalMinutes / MINUTES_PER_HOUR).toInt()
            "${hours}小时"
        }

        // Case 3: 小于一小时
        else -> {
            // 获取分钟数 (总分钟数本身就是整数部分)
            val minutes = totalMinutes.toInt()
            "${minutes}分钟"
        }
    }
}

/**
 * Keeps minutes × devices constant, flooring the result: 600 minutes on 2 devices becomes 400 on
 * 3, and 1000 on 1 becomes 333 on 3.
 */
fun calculateNewVipTime(currentVipMinutes: Long, currentDeviceCount: Int, newDeviceCount: Int): Long {
    // 检查输入有效性，避免除以零或无效操作
    if (newDeviceCount <= 0 || currentDeviceCount <= 0 || currentVipMinutes <= 0) {
        return 0L // 数据无效时返回0
    }

    // 计算公式：新时间 = 旧时间 * 旧设备数 / 新设备数
    // 先乘后除，结果向下取整
    return (currentVipMinutes * currentDeviceCount / newDeviceCount)
}
