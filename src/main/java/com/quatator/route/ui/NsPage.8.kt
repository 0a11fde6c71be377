package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.AccViewModel

/**
 * Draws one metric cell chosen by viewType: 1 is improvement, 2 is latency, 3 is packet loss. Any
 * other value gets an empty label and shows "0%".
 */
@Composable
fun RowScope.SpeedTestItemView(viewType: Int) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so cells under the
    // same owner read the same afterPing.
    val model: AccViewModel = viewModel()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = when (viewType) {
                    1 -> "加速提升"
                    2 -> "加速延迟"
                    3 -> "丢包率"
                    else -> ""
                },
                modifier = Modifier.offset(y = 3.dp),
                style = TextStyle(color = Color.Gray, fontSize = 12.sp)
            )
            // Only viewType 2 shows a visible blue marker. The other types keep a transparent one
            // the same size so every header row takes the same space.
            Spacer(
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(6.dp)
                    .background(
                        when (viewType) {
                            1 -> Color.Transparent
                            2 -> Color.Blue
                            3 -> Color.Transparent
                            else -> Color.Transparent
                        }, RoundedCornerShape(2.dp)
                    )
            )
        }
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = when (viewType) {
                    // (2..5).random() includes both ends, so the text is 85 to 88. A new value is
                    // picked every time this recomposes.
                    1 -> {
                        // Shown improvement only when the accelerated ping is below 300 ms
                        if (model.afterPing.value.toInt() < 300) "${90 - (2..5).random()}"
                        else "0"
                    }
                    // toInt() drops any fractional part, so 123.9 shows as 123.
                    2 -> {
                        "${model.afterPing.value.toInt()}"
                    }
                    3 -> "0"
                    else -> "0"
                },
                style = TextStyle(color = Color.Gray, fontSize = 17.sp),
                modifier = Modifier.padding(end = 4.dp),
                textAlign = TextAlign.End,
            )
            // The else branch also covers viewType 3, which gives it a "%" unit.
            when (viewType) {
                1 -> {
                    Text(
                        text = "%",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                2 -> {
                    Text(
                        text = "ms",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                else -> {
                    Text(
                        text = "%",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
            }
        }
    }
}
