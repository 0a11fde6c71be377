/*
 * Lays out the membership purchase screen and turns the user's choices into a payment call.
 * Products come from UserViewModel's productList flow and the chosen one from its selectedProduct
 * state. The device count comes from the shared changePageDeviceNum state, which non-members edit
 * here and members get from deviceLimit. realPayNum is price times device count, minus the coin
 * balance when the coin box is ticked. The price panel and the pay decision both read it. The pay
 * button and the dialog confirm send a zero amount to coinPay and any other amount to
 * createPayOrder, only after the agreement tick.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LocalNavController
import com.quatator.route.R
import com.quatator.route.UserViewModel
import com.quatator.route.heartBeatResult
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.JumpTo
import com.quatator.route.util.UserInfo
import com.quatator.route.util.deviceLimit
import com.quatator.route.util.exchangeCoin
import com.quatator.route.util.isVip
import com.quatator.route.util.logD
import com.quatator.route.util.startHelperPage
import com.quatator.route.util.toast

// Member-charge screen: header, account block, device count, duration list,
// payment choices and the pay button.

@Composable
fun BusinessChargePage() {
    // viewModel() returns the instance held by the current ViewModelStoreOwner. The product list,
    // the selection and the pay method therefore survive recomposition, and they are the same
    // objects the pay calls at the bottom work on.
    val vm: UserViewModel = viewModel()
    // collectAsState turns the flow into Compose state. When the list changes, this screen
    // recomposes and the LazyRow shows the new cards.
    val productList  by vm.productList.collectAsState()
    // Read through .value during composition, so tapping a card recomposes the screen. While it is
    // null, no card has the blue border and the amount text is empty.
    val selectedProduct =  vm.selectedProduct.value
    // Whether the coin balance is applied. realPayNum, the breakdown line under the amount, and
    // the createPayOrder calls all read this flag.
    var chooseCoin by remember {
        mutableStateOf(false)
    }
    // Used only by the agreement link, which hands it to goWebView.
    val nav = LocalNavController.current
    // The key never changes, so this runs once each time the screen enters composition. The fetch
    // is skipped when the list is already filled, so coming back to the screen reuses the loaded
    // products.
    LaunchedEffect(key1 = true, block = {
        if(productList.isEmpty()){
            // The screen sees the result only through productList. Nothing here waits for this
            // call, so the row stays empty until the flow emits a non-empty list.
            vm.getChargeProduct(21)
        }


    })

    // Children of this Box are drawn in order: the scrolling content, then the ic_vip_top image,
    // then the bottom pay bar. Each later child draws over the earlier ones where they overlap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = loginBgBrush)
    ) {
        // The bar is transparent, so the page background shows behind the title.
        AppBar(title = "开通会员", color = Color.Transparent)

        // The 90dp top offset leaves room for the app bar. The ic_vip_top image (58dp from the
        // top, 94dp high) overlaps the top of this card.
        Column(
            Modifier.padding(top = 90.dp)
        ) {
            //userBox

            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 11.dp)
                    .fillMaxWidth()
                    .height(62.dp)
                    .background(
                        brush = Brush.linearGradient(
                            listOf(
                                Color(0xff5A6AF0),
                                Color(0xff7161F4),

                                ),
                        ),
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
            ) {
                // Drawn over the gradient with Crop so that it fills the whole 62dp card. The Row
                // below draws on top of both.
                Image(
                    painter = painterResource(id = R.mipmap.ic_mb),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Spans the card with 14dp side padding and centres the avatar and the text block
                // vertically within the 62dp height.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A fixed 42dp avatar image with 6dp of space before the text.
                    Image(
                        painter = painterResource(id = R.mipmap.ic_head_panda),
                        contentDescription = "", modifier = Modifier
                            .padding(end = 6.dp)
                            .size(42.dp)
                    )
                    // Two lines stacked 2dp apart: the name with the badge, then the status line.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = UserInfo.userNick,
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W600,
                                lineHeight = 19.sp
                            )
                            // isVip is read through .value, so the badge switches between its two
                            // images whenever the membership state changes.
                            Image(
                                painter = painterResource(id = if (!isVip.value) R.mipmap.ic_not_business_vip else R.mipmap.ic_business_vip),
                                contentDescription = "",
                                modifier = Modifier
                                    .padding(start = 9.dp)
                                    .size(width = 37.dp, height = 16.dp)
                            )

                        }

                        // Only members see an expiry line. Any "00:00:00" in the time value is
                        // removed, so a midnight timestamp shows just its date part, followed by a
                        // space.
                        Text(
                            text = if (!isVip.value) "商户特权未开通" else "${
                                heartBeatResult?.pc_vip_time?.replace(
                                    "00:00:00",
                                    ""
                                )
                            } 到期 | ${deviceLimit.value}台",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
            // weight(1f) gives this white panel all the height left under the user box. That
            // bounds the scrolling column inside it, which a verticalScroll needs.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .padding(horizontal = 16.dp)
            ) {

                // Only this inner column scrolls. The pay bar is a sibling in the root Box, so it
                // stays in place while the cards move under it.
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                ) {

                    // Non-members pick the device count here with the minus and plus buttons.
                    // Members only see their current count, with a link to change the plan on
                    // another page.
                    if(!isVip.value){
                        // Heading of the non-member picker, with 20dp of space above it.
                        Text(
                            text = "选择设备数", modifier = Modifier.padding(top = 20.dp),
                            color = titleBlack, fontSize = 18.sp,
                            fontWeight = FontWeight.W500
                        )
                        // A fixed 44dp grey bar. Its 32dp inner padding keeps the two buttons away
                        // from the rounded ends.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                                .height(44.dp)
                                .background(
                                    color = Color(0xffF9F9F9),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 32.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {

                            // Both buttons and the figure between them share the file-level
                            // changePageDeviceNum state. It is seeded once from deviceLimit and
                            // kept when the user leaves and returns, so edits made here persist
                            // across visits.
                            ChangeNumBtnImage(
                                false,
                                changePageDeviceNum
                            )
                            // This spacer and the one after the figure take equal shares of the
                            // free width, so the number stays centred between the two buttons.
                            Spacer(modifier = Modifier.weight(1f))
                            // Read through .value, so each button press recomposes this figure and
                            // the hint line below.
                            Text(
                                text = changePageDeviceNum.value.toString(),
                                fontSize = 16.sp,
                                color = Color(0xff3D3D3D)
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            ChangeNumBtnImage(
                                true,
                                changePageDeviceNum
                            )
                        }
                        // The hint repeats the chosen count. Example: a count of 3 reads as
                        // support for 3 consoles at once.
                        Text(
                            text = "支持同时加速 ${changePageDeviceNum.value} 台游戏主机（不含电脑和手机）",
                            color = Color(0xffB6B6B6),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 8.dp),
                            fontWeight = FontWeight.W400
                        )
                    }else{
                        // A member's count follows the plan's current deviceLimit.
                        LaunchedEffect(deviceLimit.value) { changePageDeviceNum.value = deviceLimit.value }
                        // No control changes the count in this branch; the only action is the 修改
                        // box at the end of the row. The keyed effect just above reruns whenever
                        // deviceLimit changes, and it overwrites any count left over from the
                        // non-member picker.
                        Row(
                            modifier = Modifier
                                .padding(top = 20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ){
                            Text(
                                text = "套餐设备数：",
                                color = titleBlack, fontSize = 16.sp,
                                modifier = Modifier.padding(end = 10.dp),
                                fontWeight = FontWeight.W500
                            )
                            // Shows the synced count in accent blue. The effect runs after
                            // composition, so the first frame after switching to this branch can
                            // still show the earlier value.
                            Text(
                                text = changePageDeviceNum.value.toString(),
                                color = Color(0xFF2777FE), fontSize = 16.sp,
                                modifier = Modifier,
                                fontWeight = FontWeight.W500
                            )
                            // Pushes the 修改 box to the right end of the row.
                            Spacer(modifier = Modifier.weight(1f))
                            // The click lambda is remembered so it keeps one instance across
                            // recompositions.
                            val onclick = remember {
                                {
                                    JumpTo("ChangeProductPage")
                                }
                            }
                            // clickable comes after padding, so only the area inside the 8dp/2dp
                            // padding reacts to taps, not the bordered edge.
                            Box(
                                modifier = Modifier
                                    .border(width = 1.dp, color = Color(0xFF2777FE), shape = RoundedCornerShape(4.dp))
                                    .padding(horizontal = 8.dp, vertical = 2.dp)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        onClick = onclick
                                    ),
                                contentAlignment = Alignment.Center
                            ){
                                // Small blue label. The bordered Box around it is the tap target.
                                Text(
                                    text = "修改",
                                    fontSize = 12.sp,
                                    color = Color(0xFF2777FE)
                                )
                            }

                        }
                    }

                    // Shown to members and non-members alike. The chosen duration feeds the same
                    // price arithmetic in both branches.
                    Text(
                        text = "选择开通时长", modifier = Modifier.padding(top = 32.dp),
                        color = titleBlack, fontSize = 18.sp,
                        fontWeight = FontWeight.W500
                    )

                    // The cards scroll sideways when the products don't fit. Each card is a fixed
                    // 100×110dp box, with 8dp between cards.
                    LazyRow(
                        Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Highlighting compares each item with selectedProduct using ==, so the
                        // item's equals decides which card gets the blue border.
                        itemsIndexed(productList) { _, item ->
                            Box(
                                modifier = Modifier
                                    .size(width = 100.dp, height = 110.dp)
                                    .border(
                                        width = 1.dp,
                                        color = if (item == selectedProduct) Color(0xFF2777FE) else Color(0xffF9F9F9),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // Selecting a card writes to the view model state. Both
                                        // the highlight and realPayNum read that state.
                                        vm.selectedProduct.value = item
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The card shows the per-device price. The amount due is this
                                // price times the device count. Example: 30 × 2 devices = 60.
                                Text(
                                    text = item.product_price.toString(),
                                    color = titleBlack,
                                    fontSize = 16.sp
                                )
                            }
                        }
                    }
                    // Unlike chooseCoin, the pay method is held in the view model as choosePayWay,
                    // so it outlasts this screen's composition.
                    Text(
                        text = "支付方式", modifier = Modifier.padding(top = 32.dp),
                        color = titleBlack, fontSize = 18.sp,
                        fontWeight = FontWeight.W500
                    )
                    // The two rows work like radio buttons: a tap sets a fixed value and nothing
                    // clears it. A method can be switched but never deselected.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .height(44.dp)
                            .background(
                                color = Color(0xffF9F9F9),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 16.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Value 1 marks the row with the ic_alipay image as chosen. The
                                // check icon below reads the same value.
                                vm.choosePayWay.value = 1
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // FillHeight scales the logo to 22dp high and keeps its aspect ratio, so
                        // its width follows the artwork.
                        Image(
                            painter = painterResource(id = R.mipmap.ic_alipay),
                            contentDescription = "",
                            Modifier.height(22.dp),
                            contentScale = ContentScale.FillHeight
                        )
                        // Pushes the check icon to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        // Checked only while choosePayWay is 1. Any value other than 1 or 2 leaves
                        // both rows unchecked.
                        Image(
                            painter = painterResource(id = if (vm.choosePayWay.value == 1) R.mipmap.ic_choose else R.mipmap.ic_unchoose),
                            contentDescription = "",
                            Modifier.size(12.dp)
                        )
                    }
                    // Same layout as the first row, with an 8dp gap above it instead of 12dp.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .height(44.dp)
                            .background(
                                color = Color(0xffF9F9F9),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 16.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Value 2 marks the row with the ic_wx_pay image.
                                vm.choosePayWay.value = 2
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The same FillHeight scaling keeps this logo 22dp high.
                        Image(
                            painter = painterResource(id = R.mipmap.ic_wx_pay),
                            contentDescription = "",
                            Modifier.height(22.dp),
                            contentScale = ContentScale.FillHeight
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Checked only while choosePayWay is 2, so at most one of the two icons is
                        // checked.
                        Image(
                            painter = painterResource(id = if (vm.choosePayWay.value == 2) R.mipmap.ic_choose else R.mipmap.ic_unchoose),
                            contentDescription = "",
                            Modifier.size(12.dp)
                        )
                    }

                    // The combined-payment section appears only when the coin balance converts to
                    // an int above zero. realPayNum and the deduction line test the same
                    // condition.
                    if (exchangeCoin.value.toInt() > 0) {
                        // Section title row, with a small rate note placed beside the bold title.
                        Row(
                            modifier = Modifier
                                .padding(top = 32.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = "组合支付", color = titleBlack,
                                fontSize = 18.sp, fontWeight = FontWeight.W500
                            )
                            // The note states one coin per yuan, which is why realPayNum subtracts
                            // the balance straight from the price with no conversion.
                            Text(
                                text = "  1币=1元", modifier = Modifier,
                                color = titleBlack, fontSize = 10.sp,
                                fontWeight = FontWeight.W400
                            )
                        }

                        // The 148dp bottom padding plus the 50dp spacer let this last row scroll
                        // clear of the pay bar, which is aligned over the bottom of the screen.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp, end = 0.dp)
                                .padding(bottom = 148.dp)
                                .height(44.dp)
                                .background(
                                    color = Color(0xffF9F9F9),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 12.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {},
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Label for the coin line. The coin icon and the remaining balance
                            // follow it in order.
                            Text(
                                text = "兑换币", color = Color(0xFF333333),
                                fontSize = 14.sp,
                            )
                            Image(
                                painter = painterResource(id = R.mipmap.ic_exchangecoin),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(16.dp)
                            )
                            // Shows the balance as stored, without the round-to-cent step used in
                            // the price panel, so its format can differ from those figures.
                            Text(
                                text = "（余 ${exchangeCoin.value}）",
                                color = Color(0xffB6B6B6),
                                fontSize = 12.sp
                            )
                            // Pushes the toggle icon to the end of the row.
                            Spacer(modifier = Modifier.weight(1f))
                            // Only this 12dp icon toggles coin use. The row's own clickable has an
                            // empty handler.
                            Image(
                                painter = painterResource(id =
                                if (chooseCoin) R.mipmap.ic_choose else R.mipmap.ic_unchoose
                                ),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(12.dp)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // chooseCoin lives in remember, so it starts unchecked
                                        // again each time the screen enters composition.
                                        chooseCoin = !chooseCoin
                                    }
                            )
                        }
                        Spacer(modifier = Modifier.height(50.dp))
                    }

                }
            }
        }
        // Drawn after the main column inside the same Box, so this image sits on top of the cards
        // it overlaps.
        Image(
            painter = painterResource(id = R.mipmap.ic_vip_top),
            contentDescription = "",
            modifier = Modifier
                .align(alignment = Alignment.TopEnd)
                .padding(top = 58.dp, end = 39.dp)
                .size(
                    width = 114.dp,
                    height = 94.dp,
                )
        )

        // Amount to pay after the exchange coins are deducted; null while no product is selected
        val realPayNum =if (exchangeCoin.value.toInt()>0&&chooseCoin){
            // With coins applied, the coin balance is subtracted from price × device count.
            // Example: 30 × 2 − 80 = −20, which the next line clamps to 0.
            val num = selectedProduct?.let { it.product_price * changePageDeviceNum.value - exchangeCoin.value.toFloat() }
            // A zero result sends the pay button to the coin-only path instead of creating a
            // payment order.
            if (num != null && num < 0) 0f else num
        }else{
            // Without coins, the amount is price × device count, or null when no product is
            // selected.
            selectedProduct?.let { it.product_price * changePageDeviceNum.value }
        }
        // The agreement tick also starts unchecked on every entry into composition.
        var isAgreeProtocol by remember{
            mutableStateOf(false)
        }
        // Passed as MutableState so chargeTipsDialog can both read and close it.
        val showTipsDialog = remember{
            // Starts hidden. On this screen only a pay tap without the agreement tick sets it to
            // true.
            mutableStateOf(false)
        }

        // Pinned to the bottom centre of the root Box with 36dp of bottom padding. It sits outside
        // the scrolling column, so it stays put while the cards scroll under it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 16.dp)
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The checkbox icon and the agreement text share one vertically centred line.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only this 12dp icon toggles the agreement. A tap on the title text opens the
                // document and leaves the tick unchanged.
                Image(
                    painter = painterResource(id =
                    if (isAgreeProtocol) R.mipmap.ic_choose else R.mipmap.ic_unchoose
                    ),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(12.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Each tap flips the value, so the user can also untick after ticking.
                            isAgreeProtocol = !isAgreeProtocol
                        }
                )
                // Only the bracketed agreement title carries an annotation. Taps on the leading
                // text find no annotation and do nothing.
                val annotatedString = buildAnnotatedString {
                    append("我已阅读并同意相关")
                    // The address is never displayed. It is carried only as the annotation's
                    // value.
                    val url = "https://app.example/html/service-agreement.html"

                    // The URL is stored under tag "tag". The click handler below reads annotations
                    // without filtering by tag.
                    pushStringAnnotation(tag = "tag", annotation = url)
                    // The title is drawn darker than the grey base style that ClickableText gives
                    // the rest of the line.
                    withStyle(style = SpanStyle(color = Color(0xff333333))) {
                        append("《会员服务协议》")
                    }
                    // pop ends the annotation pushed above. Without it, any text appended later
                    // would also carry the address.
                    pop()
                }
                // ClickableText reports the character offset under the tap, and the handler looks
                // up annotations at exactly that offset.
                ClickableText(
                    text = annotatedString,
                    modifier = Modifier.wrapContentWidth(),
                    onClick = { offset ->
                        // 获取点击的标签
                        logD("offset ： $offset")
                        annotatedString.getStringAnnotations(
                            start = offset,
                            end = offset
                        )
                            .firstOrNull()?.let { it ->
                                if (it.item.isNotEmpty())
                                    // Hands the stored address and this screen's nav controller to
                                    // goWebView. An empty annotation value is ignored.
                                    goWebView(nav,it.item)
                            }
                    },
                    style = TextStyle(
                        color = Color(0xFF737373),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    ),
                )
            }

            // The price panel (193dp) sits at the bottom start and the pay button (181dp) at the
            // bottom end. On narrow widths they overlap, and the button is drawn on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // A 193×44dp price panel pinned to the bottom start of the row box, whose height
                // comes from the 50dp button.
                Box(
                    modifier = Modifier
                        .width(193.dp)
                        .height(44.dp)
                        .align(Alignment.BottomStart),
                    contentAlignment = Alignment.TopStart
                ) {
                    // FillBounds stretches the background art to exactly 193×44dp, ignoring its
                    // aspect ratio.
                    Image(
                        painter = painterResource(id = R.mipmap.ic_charge_btn_bg),
                        contentDescription = "",
                        contentScale = ContentScale.FillBounds
                    )
                    // Centres one line inside the 44dp panel, or two lines when the coin breakdown
                    // is shown.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Amount line: label, rounded figure and unit, centred vertically on one
                        // row.
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The prefix and the unit are 10sp text on either side of the 18sp
                            // amount.
                            Text(
                                text = "实付： ", color = Color.White, fontSize = 10.sp,
                                fontWeight = FontWeight.W500
                            )

                            // Rounded to the cent, for example 60.0 or 59.7; empty while no
                            // product is selected.
                            Text(
                                text = realPayNum?.let { (Math.round(it * 100) / 100.0).toString() } ?: "",
                                color = Color.White, fontSize = 18.sp,
                                fontWeight = FontWeight.W500, lineHeight = 18.sp
                            )
                            Text(
                                text = " 元", color = Color.White, fontSize = 10.sp,
                                fontWeight = FontWeight.W500
                            )
                        }
                        // The breakdown line uses the same condition as realPayNum, so it appears
                        // exactly when coins are deducted.
                        if (exchangeCoin.value.toInt() > 0&&chooseCoin) {
                            // With no product selected, the total falls back to 0f.
                            val totalNum = (selectedProduct?.product_price
                                ?: 0f)*changePageDeviceNum.value
                            // The deduction is capped at the total. Example: total 60, balance 80
                            // → 60 deducted and 0 due, matching the clamp in realPayNum.
                            val reduceNum = minOf(totalNum,exchangeCoin.value.toFloat())
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Both figures use the same round-to-cent step as the amount
                                // above. Example: price 29.9 with 2 devices and a balance of 10
                                // reads total 59.8 and deducted 10.0, and the amount line shows
                                // 49.8.
                                Text(
                                    text = "总价${Math.round(totalNum * 100) / 100.0}元  已抵扣${Math.round(reduceNum * 100) / 100.0}元",
                                    color = Color.White, fontSize = 10.sp,
                                    fontWeight = FontWeight.W400,
                                    lineHeight = 10.sp,
                                )
                            }
                        }
                    }
                }
                // A 181×50dp button pinned to the bottom end. It is 6dp taller than the price
                // panel, so it rises above the panel's top edge. The null indication hides the tap
                // ripple.
                Box(
                    modifier = Modifier
                        .width(181.dp)
                        .height(50.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                           // Payment needs the agreement tick. Without it the tips dialog opens,
                           // and its confirm action (below) ticks the box and pays.
                           if(isAgreeProtocol){
                               // A Float? compared with 0f: a null amount fails this test and
                               // falls through to createPayOrder.
                               if(realPayNum==0f){
                                   // Coins alone cover the amount, so only the device count is
                                   // sent. The success toast is shown from the callback.
                                   vm.coinPay(changePageDeviceNum.value){
                                       // Only the coin-only path gives feedback from this screen.
                                       // The createPayOrder branch shows nothing here.
                                       toast("支付成功")
                                   }
                               } else{
                                   // chooseCoin is passed through so the order carries the coin
                                   // choice as well as the device count.
                                   vm.createPayOrder(
                                       true,
                                       changePageDeviceNum.value,
                                       chooseCoin
                                   )
                               }
                           }else{
                               // Opens chargeTipsDialog, which reads this state. No payment call
                               // is made on this tap.
                               showTipsDialog.value = true
                           }
                        }
                        .align(Alignment.BottomEnd),
                    contentAlignment = Alignment.Center
                ) {
                    // FillBounds stretches the button art to the full 181×50dp, and the label Text
                    // below is drawn over it.
                    Image(
                        painter = painterResource(id = R.mipmap.ic_charge_btn2_bg),
                        contentDescription = "",
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = "立即支付",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W500
                    )
                }
            }

            Row(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // Plain grey prompt. Only the blue text after it reacts to taps.
                Text(
                    "充值遇到问题？", color = Color(0xFF737373), fontSize = 12.sp
                )
                // This link uses the default clickable, so unlike the other taps on this screen it
                // shows a ripple.
                Text(
                    text = "立即反馈", modifier = Modifier.clickable {
                        startHelperPage()
                    },
                    color = Color(0xFF2777FE), fontSize = 12.sp
                )
            }

        }
        // The confirm action repeats the pay button's branch after setting the agreement. Changes
        // to one branch must be copied to the other.
        chargeTipsDialog(showTipsDialog) {
            // Setting the tick first leaves the box checked afterwards, so later pay taps skip the
            // dialog.
            isAgreeProtocol = true
            // The same zero check as the button: a fully coin-covered amount goes through coinPay,
            // anything else through createPayOrder.
            if(realPayNum==0f){
                // The success toast comes from coinPay's callback, as in the button branch.
                vm.coinPay(changePageDeviceNum.value){
                    toast("支付成功")
                }
            } else{
                // Sends the device count and chooseCoin as they stood in the composition that
                // built this lambda, the same as the button branch.
                vm.createPayOrder(
                    true,
                    changePageDeviceNum.value,
                    chooseCoin
                )
            }
        }
    }
}
