/*
 * Builds the body of the confirmation dialog opened from ChangeProductPage. Its prompt reads the
 * chosen count from the shared deviceNum state. Its two buttons either write only to showDialog or
 * hand the count to UserViewModel.changeProduct. The page's NavHostController is passed in so the
 * success callback can close the dialog and leave the page in one step.
 */
package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quatator.route.UserViewModel
// Dialog content asking the user to confirm the new device count
@Composable
fun ChangeProductPageContent(
    deviceNum: MutableState<Int>,
    model: UserViewModel,
    controller: NavHostController,
    showDialog: MutableState<Boolean>
) {
    // Compose's Dialog adds no surface of its own, so this fixed 271dp white rounded column is the
    // whole visible card.
    Column(
        modifier = Modifier
            .width(271.dp)
            .background(Color.White, shape = RoundedCornerShape(12.dp)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Gap above the prompt. No bottom spacer is needed, because the 44dp button row forms the
        // card's lower edge.
        Spacer(modifier = Modifier.height(32.dp))

        // Reads deviceNum.value, so the prompt recomposes whenever the chosen count changes.
        Text(
            text = "确定将套餐台数更改成${deviceNum.value}台吗",
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.W500,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )

        // A 1dp full-width line that serves as the divider, with the top padding adding 32dp of
        // space above it.
        Spacer(
            modifier = Modifier
                .padding(top = 32.dp)
                .height(1.dp)
                .fillMaxWidth()
                .background(Color(0xFFE3E3E3))
        )

        // SpaceEvenly spreads the two labels and the 1dp divider with equal gaps between and
        // around them across the 271dp width.
        Row(
            modifier = Modifier
                .height(44.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {

            //取消
            Text("取消", modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Cancel only hides the dialog and leaves deviceNum as it is, so reopening asks
                // about the same count.
                showDialog.value=false
            }, color = Color(0xFF101010), fontSize = 16.sp)

            // A 1dp vertical divider spanning the 44dp row, between the two buttons.
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp)
                    .background(Color(0xFFE3E3E3))
            )
            // With indication null there is no press feedback, and each tap calls changeProduct
            // again with the current count.
            Text("确定", modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // The dialog closes and the page pops only inside the callback given to
                // changeProduct, so the dialog stays open until that callback runs.
                model.changeProduct(deviceNum.value){
                    // Hides the dialog before popping. Otherwise the dialog state would still be
                    // true at the moment the page leaves.
                    showDialog.value=false
                    // Removes ChangeProductPage from the back stack, which returns to whichever
                    // screen navigated here.
                    controller.popBackStack()
                }
            }, color = Color(0xFF2777FE), fontSize = 16.sp)

        }

    }
}
