/*
 * Draws a 24dp plus or minus icon that steps a caller-owned integer state up or down when tapped.
 * Because the caller holds the MutableState, any text showing the same state recomposes together
 * with the icon. The greyed minus icon depends only on the fixed bound of 2, while the change-mode
 * floor at deviceLimit is applied in the click handler alone.
 */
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
    // Remembered so one interaction source lasts across recompositions. With indication set to
    // null below, a press draws no ripple, and the icon swap is the only visible change.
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
                        // Example: with deviceLimit 5, a minus click at 6 gives 5, and a further
                        // click at 5 does nothing. With deviceLimit 1 the floor falls back to the
                        // outer check, so the count stops at 2.
                        num.value--
                    }
                } else {
                    num.value--
                }
            }
        }
    }
    // The empty contentDescription gives accessibility services no label for either button.
    Image(
        painter = painter, contentDescription = "", modifier = modifier.clickable(
            interactionSource = interactionSource, indication = null, onClick = onClick
        ), contentScale = ContentScale.Fit
    )
}
