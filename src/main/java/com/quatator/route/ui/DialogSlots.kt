/*
 * Holds four fixed-width dialog bodies as composable lambda fields. Each one is a white rounded
 * Column that stacks an icon or text, a grey hairline and a row of buttons. The bodies read their
 * text and visibility through package-level values (tipsText, noBindRouterName, showNoBindDialog,
 * showVipTipsDialog, showHasBindPhone) at composition time, so a caller sets those values before a
 * body is shown. Every button uses clickable with indication set to null, so a press shows no
 * ripple. Only the rebind body runs an extra action, hasBindAction, before it clears its flag.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialog bodies shared as object fields. Button handlers only flip external visibility flags.
 * Nothing here dismisses a dialog by itself.
 */
internal object DialogSlots {
  /**
   * background comes before padding, so the white rounded card also covers the 32dp vertical
   * padding.
   */
  val bindTipsDialog: @Composable () -> Unit = {
    Column(
      Modifier
        .width(270.dp)
        .background(Color.White, RoundedCornerShape(14.dp))
        .padding(vertical = 32.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // The 32dp icon sits at the top of the card, inset only by the Column's 32dp vertical
      // padding.
      Image(
        painter = painterResource(id = com.quatator.route.R.mipmap.ic_right),
        contentDescription = "",
        modifier = Modifier.size(32.dp)
      )
      // This keeps an 8dp gap between the icon and the centred tip text.
      Spacer(modifier = Modifier.height(8.dp))
      // The text comes from tipsText at composition time, so the caller must set it before this
      // dialog is composed.
      Text(
        text = tipsText.value,
        color = Color(0xFF333333),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
      )
    }
  }
  /**
   * Shown when a device's binding was removed. The router name comes from noBindRouterName.
   */
  val unbindDialog: @Composable () -> Unit = {
    Column(
      Modifier
        .width(271.dp)
        .background(Color.White, RoundedCornerShape(12.dp)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This Column has no padding of its own, so this 32dp spacer supplies the top gap that
      // bindTipsDialog gets from padding instead.
      Spacer(modifier = Modifier.height(32.dp))
      Text(
        text = "此设备已断开与您的绑定关系",
        color = Color(0xFF333333),
        fontSize = 16.sp,
        fontWeight = FontWeight.W500,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
      )
      // Padding comes before size, so the slot is 50dp wide and 46dp tall (30 + 8 + 8) while the
      // image itself is 30dp tall. Crop fills the 50x30 box and cuts off any overflow when the
      // aspect ratio differs.
      Image(
        painter = painterResource(id = com.quatator.route.R.mipmap.ic_router_box_dialog),
        contentDescription = "",
        modifier = Modifier
          .padding(vertical = 8.dp)
          .size(width = 50.dp, height = 30.dp),
        contentScale = ContentScale.Crop
      )
      // The router name is read on each composition and is shown in blue between the icon and the
      // warning text.
      Text(
        text = noBindRouterName.value,
        color = Color(0xFF2777FE),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
      )
      // A width of 236dp inside the 271dp card leaves about 17.5dp on each side, so the long
      // warning wraps within those margins.
      Text(
        text = "若非本人操作请重新绑定设备，且更改设备密码信息，保障安全",
        modifier = Modifier.width(236.dp),
        color = Color(0xFF737373),
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
      )
      // The 32dp top padding is applied before height and background. That gives a 33dp-tall slot
      // in which only the bottom 1dp is painted grey, a gap followed by a hairline.
      Spacer(
        modifier = Modifier
          .padding(top = 32.dp)
          .height(1.dp)
          .fillMaxWidth()
          .background(Color(0xFFE3E3E3))
      )
      // The row is fixed at 44dp, so any fillMaxHeight divider inside it is exactly 44dp tall.
      Row(
        Modifier
          .height(44.dp)
          .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // remember keeps the same interaction source across recompositions at this position, so
        // the clickable is not handed a new source on every redraw.
        val interactionSource = remember {
          MutableInteractionSource()
        }
        // With a single child, SpaceEvenly centres this button horizontally in the 44dp row.
        Text(
          text = "我知道了",
          modifier = Modifier.clickable(
            interactionSource = interactionSource, indication = null
          ) {
            // The only way out shown here: clearing this flag is what hides the dialog.
            showNoBindDialog.value = false
          },
          color = Color(0xFF2777FE),
          fontSize = 16.sp
        )
      }
    }
  }
  /**
   * Both buttons clear showVipTipsDialog and do nothing else.
   */
  val vipRequiredDialog: @Composable () -> Unit = {
    Column(
      Modifier
        .width(271.dp)
        .background(Color.White, RoundedCornerShape(12.dp)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This 28dp spacer is the top gap, since the card has no padding.
      Spacer(modifier = Modifier.height(28.dp))
      Text(
        text = "您还不是会员哦，\n付费会员立即享受加速服务!",
        color = Color(0xFF333333),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
      )
      // A 30dp top padding plus a 1dp height makes a 31dp slot in which only the bottom 1dp is
      // painted as the hairline.
      Spacer(
        modifier = Modifier
          .padding(top = 30.dp)
          .height(1.dp)
          .fillMaxWidth()
          .background(Color(0xFFE3E3E3))
      )
      // The row has three children (button, divider, button), and SpaceEvenly puts equal gaps
      // before, between and after them.
      Row(
        Modifier
          .height(44.dp)
          .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // Each button gets its own remembered interaction source, so press state on one cannot
        // register on the other.
        val interactionSource = remember {
          MutableInteractionSource()
        }
        Text(
          text = "取消",
          modifier = Modifier.clickable(
            interactionSource = interactionSource, indication = null
          ) {
            // Clearing the flag is the only thing the cancel button does.
            showVipTipsDialog.value = false
          },
          color = Color(0xFF101010),
          fontSize = 16.sp
        )
        // A 1dp vertical divider. fillMaxHeight makes it span the full 44dp row between the two
        // buttons.
        Spacer(
          modifier = Modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(Color(0xFFE3E3E3))
        )
        // This is a separate remembered source for the second button.
        val interactionSource1 = remember {
          MutableInteractionSource()
        }
        Text(
          text = "立即开通",
          modifier = Modifier.clickable(
            interactionSource = interactionSource1, indication = null
          ) {
            // Same effect as the cancel button: it only hides the dialog.
            showVipTipsDialog.value = false
          },
          color = Color(0xFF2777FE),
          fontSize = 16.sp
        )
      }
    }
  }
  /**
   * Asks before rebinding a router that is already bound. "绑定" confirms and "取消" dismisses.
   */
  val rebindConfirmDialog: @Composable () -> Unit = {
    Column(
      Modifier
        .width(271.dp)
        .background(Color.White, RoundedCornerShape(12.dp)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This 28dp spacer is the top gap above the question text.
      Spacer(modifier = Modifier.height(28.dp))
      // Limiting the text to 230dp makes the question wrap inside the 271dp card with about 20dp
      // on each side.
      Text(
        text = "路由器已被绑定，换绑可能会导致加速断开，是否继续？",
        modifier = Modifier.width(230.dp),
        color = Color(0xFF101010),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
      )

      // An 18dp padding plus a 1dp height makes a 19dp slot ending in the hairline.
      Spacer(
        modifier = Modifier
          .padding(top = 18.dp)
          .height(1.dp)
          .fillMaxWidth()
          .background(Color(0xFFE3E3E3))
      )
      // The button row uses the same layout as vipRequiredDialog: a 44dp row with equal gaps
      // around cancel, divider and confirm.
      Row(
        Modifier
          .height(44.dp)
          .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // This remembered source is used only by the cancel button.
        val interactionSource = remember {
          MutableInteractionSource()
        }
        Text(
          text = "取消",
          modifier = Modifier.clickable(
            interactionSource = interactionSource, indication = null
          ) {
            // Cancel clears showHasBindPhone without calling hasBindAction.
            showHasBindPhone.value = false
          },
          color = Color(0xFF101010),
          fontSize = 16.sp
        )
        // A 1dp divider that fillMaxHeight stretches over the full 44dp row.
        Spacer(
          modifier = Modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(Color(0xFFE3E3E3))
        )
        // This separate source belongs to the confirm button.
        val interactionSource1 = remember {
          MutableInteractionSource()
        }
        // The confirm button is the only handler in this object that does more than clear a flag.
        Text(
          text = "绑定",
          modifier = Modifier.clickable(
            interactionSource = interactionSource1, indication = null
          ) {
            // hasBindAction runs before the flag is cleared. If it throws, showHasBindPhone stays
            // true and the dialog remains visible.
            hasBindAction()
            showHasBindPhone.value = false
          },
          color = Color(0xFF2777FE),
          fontSize = 16.sp
        )
      }
    }
  }
}
