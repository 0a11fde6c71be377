package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.quatator.route.R
import com.quatator.route.util.deviceLimit
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Composable
fun ChangeNumBtnImage(isPlus: Boolean = false, num: MutableState<Int>, isChange: Boolean = false) {
    // The minus icon is greyed out at 2, the fixed lower bound.
    val res = if (isPlus) R.mipmap.ic_plus else {
        if (num.value > 2) {
            R.mipmap.ic_jian
        } else {
            R.mipmap.ic_jian_unclick
        }
    }
    val painter = painterResource(res)
    val modifier = Modifier.size(24.dp)
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on the state object, not its value, so the same lambda serves every count; num.value
    // is read fresh on each click.
    val onClick = remember(isPlus, num, isChange) {
        {
            // Counts stay within 2..99; clicks at either end do nothing.
            if (isPlus && num.value < 99) {
                num.value++
            }
            if ((!isPlus) && num.value > 2) {
                // 变更模式下不能减到设备上限以下
                if (isChange) {
                    // In change mode the count stops at deviceLimit.value or 2, whichever is
                    // higher; deviceLimit is read at click time.
                    if (num.value > deviceLimit.value) {
                        num.value--
                    }
                } else {
                    num.value--
                }
            }
        }
    }
    Image(
        painter = painter, contentDescription = "", modifier = modifier.clickable(
            interactionSource = interactionSource, indication = null, onClick = onClick
        ), contentScale = ContentScale.Fit
    )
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
