/*
 * Builds the membership purchase screen from state held in UserViewModel: the product list flow,
 * the selected product, the chosen gift index and the payment method code. Taps only write those
 * view-model states, and the page rereads them on recomposition to highlight tiles, gifts and
 * payment rows and to label the pay button. The product list is fetched once on entry if it is
 * empty. Paying also needs a local agreement tick: with it the button calls createPayOrder, and
 * without it chargeTipsDialog is shown, whose confirmation ticks the box and creates the order.
 * Agreement links open through goWebView.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.quatator.route.ui.theme.chargeBtnBg
import com.quatator.route.ui.theme.grayD8
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.UserInfo
import com.quatator.route.util.isVip
import com.quatator.route.util.logD

// VIP charge screen: user header, product list, gift choices, payment options and the agreement line.
@Composable
fun ChargePage() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the product,
    // gift and pay-way choices written below outlive recomposition.
    val viewModel = viewModel<UserViewModel>()
    // Reading .value here subscribes this composable to the selection, so picking a tile
    // recomposes the page. The local copy is what the tiles, gift row, expiry text and pay button
    // all read.
    var selectedProduct = viewModel.selectedProduct.value
    // Shared by the product tiles and the two payment rows so they keep the same fill.
    val backgroundColor = Color(0xFFF9F9F9)
    // The no-argument collectAsState requires a StateFlow, so productList always has a current
    // value. Each new emission recomposes the page and the tiles.
    val productList = viewModel.productList.collectAsState().value
    // Read once in composition and used only by the agreement link handler to open goWebView.
    val navController = LocalNavController.current
    // Runs once each time the page enters composition, not on every recomposition. It checks the
    // list as read at that first composition, so products already held by the view model are not
    // fetched again.
    LaunchedEffect(key1 = true) {
        if (productList.isEmpty()) {
            // The fetch result is not read here. The tiles show whatever productList holds on
            // later recompositions.
            viewModel.getChargeProduct()
        }
    }

    // A Box lets the AppBar, the scrolling content, the corner badge and the bottom pay column
    // overlap, with later children drawn on top of earlier ones.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(loginBgBrush)) {
        AppBar("开通会员", Color.Transparent)
        // The 90dp top inset keeps the content below the AppBar, which sits in the same Box.
        Column(modifier = Modifier.padding(top = 90.dp)) {
            // Header card, rounded only at the top corners, so its square bottom edge meets the
            // white panel directly below.
            Box(
                modifier =
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(top = 11.dp)
                    .fillMaxWidth()
                    .height(62.dp)
                    .background(
                        brush =
                        Brush.linearGradient(
                            listOf(Color(0xFF5A6AF0),
                                Color(0xFF7161F4)
                            )
                        ),
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
            ) {
                // Drawn before the Row, so the cropped picture lies over the gradient and under
                // the avatar and text.
                Image(
                    painter = painterResource(id = R.mipmap.ic_mb),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // fillMaxSize inside the 62dp card, combined with vertical centring, keeps the
                // avatar and the text block in the middle of the card height.
                Row(
                    modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // A fixed avatar resource is drawn, and no per-user image is loaded in this
                    // screen.
                    Image(
                        painter = painterResource(id = R.mipmap.ic_head), contentDescription = "",
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(42.dp)
                    )

                    // spacedBy(2.dp) puts a 2dp gap between the name row and the expiry line.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // UserInfo.userNick is read at composition time, each time this scope
                            // recomposes.
                            Text(
                                text = UserInfo.userNick,
                                color = Color.White,
                                fontWeight = FontWeight(600),
                                fontSize = 16.sp,
                                lineHeight = 19.sp
                            )

                            // isVip.value is read in composition, so the badge swaps as soon as
                            // that state changes.
                            Image(
                                painter = painterResource(
                                    id = if (!isVip.value) {
                                        R.mipmap.ic_not_vip
                                    } else {
                                        R.mipmap.ic_is_vip
                                    }
                                ),
                                contentDescription = "",
                                modifier = Modifier
                                    .padding(start = 9.dp)
                                    .size(width = 37.dp, height = 16.dp)
                            )
                        }

                        // Expiry text comes from the last heartbeat result and is shown only when
                        // isVip is true.
                        Text(
                            text = if (!isVip.value) {
                                "会员未开通"
                            } else {
                                // The pc_vip_time field is used here, while ChangeProductPage
                                // shows mobile_vip_time from the same heartbeat result.
                                heartBeatResult?.pc_vip_time + " 到期"
                            },
                            color = Color.White.copy(0.7f),
                            fontSize = 12.sp,
                            lineHeight = 14.sp
                        )

                    }

                }

            }
            // weight(1f) gives this panel all height left under the header. It scrolls on its own
            // because the pay button column is laid over its bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(
                        Color.White,
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    )
                    .verticalScroll(
                        state =
                        rememberScrollState()
                    )

            ) {
                // padding(horizontal = 16.dp) insets the title 16dp from the panel's left edge,
                // matching the LazyRow's 16dp contentPadding below.
                Text(
                    text = "开通烬加速特权",
                    modifier =
                    Modifier
                        .padding(top = 27.dp)
                        .padding(horizontal = 16.dp),
                    color = titleBlack,
                    fontWeight = FontWeight(600),
                    fontSize = 18.sp
                )

                // A horizontal LazyRow inside the vertically scrolling Column measures fine
                // because the scroll axes differ.
                LazyRow(
                    modifier =
                    Modifier.padding(top = 24.dp),
                    contentPadding =
                    PaddingValues(16.dp),
                    horizontalArrangement= Arrangement.spacedBy(8.dp)
                ) {
                    // Highlighting uses ==, so the product type's equals decides which tile counts
                    // as selected. Only the price text changes colour.
                    itemsIndexed(productList) { _, product ->
                        val isSelected = product == selectedProduct
                        // A tap stores the product in the view model rather than in the local
                        // copy. The page then recomposes and rereads it.
                        Column(
                            modifier = Modifier
                                .size(width = 102.dp, height = 120.dp)
                                .background(
                                    color = backgroundColor,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable { viewModel.selectedProduct.value = product },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // Name and price are stacked in the tile's centre by the Column's
                            // Center arrangement inside the fixed 102 by 120dp tile.
                            Text(
                                text = "${product.product_name}",
                                color = titleBlack,
                                fontSize = 14.sp
                            )
                            Text(
                                text = "${product.product_price}元",
                                color = if (isSelected) Color(0xFF155F89) else titleBlack,
                                fontSize = 20.sp,
                                fontWeight = FontWeight(600)
                            )
                        }
                    }
                }

                // The height is fixed at 160dp. The header (33), gift row offset (22), gift cards
                // (62) and note offset (12) use 129dp, leaving about 31dp for the 10sp note.
                Column(
                    modifier =
                    Modifier
                        .padding(top = 23.dp)
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(160.dp)
                        .background(Color(0xFFF6FBFF), shape = RoundedCornerShape(8.dp))

                ) {
                    // The strip has no fillMaxWidth, so it spans only its content. That is 24dp
                    // icon + 246dp banner + 8dp padding = 278dp wide.
                    Row(
                        modifier = Modifier
                            .height(33.dp)
                            .background(
                                brush = Brush.linearGradient(
                                    listOf(
                                        Color(
                                            0xFFE4F3FF
                                        ), Color(0xFFE8EBFF)
                                    )
                                ),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 4.dp),
                        verticalAlignment =
                        Alignment.CenterVertically
                    ) {
                        Image(
                            painter =
                            painterResource(id = R.mipmap.ic_gift),
                            contentDescription = "",
                            modifier = Modifier.size(24.dp)
                        )
                        // FillWidth scales the banner image to exactly 246dp wide and lets its
                        // height follow the aspect ratio inside the 33dp row.
                        Image(
                            painter =
                            painterResource(id = R.mipmap.ic_vip_text),
                            contentDescription = "",
                            modifier =
                            Modifier.width(246.dp),
                            contentScale = ContentScale.FillWidth
                        )
                    }

                    // padding comes before horizontalScroll, so the 8dp insets stay fixed while
                    // the cards scroll. Gift cards past the row's width stay reachable by swiping.
                    Row(
                        modifier = Modifier
                            .padding(top = 22.dp)
                            .padding(horizontal = 8.dp)
                            .horizontalScroll(state = rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chosen gift is kept as a position in gifts, not as the gift itself.
                        // This screen does not reset it when another product is picked, so the
                        // same index is applied to the new product's list.
                        selectedProduct?.gifts?.forEachIndexed { index, gift ->

                            var isChoose = viewModel.giftChoose.value == index
                            // This is remembered per loop position, one interaction source per
                            // gift card. indication = null turns off the ripple, so the swapped
                            // background image is the only feedback.
                            val interactionSource = remember { MutableInteractionSource() }
                            // Each card is 102 by 62dp, and the 62dp matches the share of the
                            // 160dp column set aside for the gift row.
                            Box(
                                modifier = Modifier
                                    .size(width = 102.dp, height = 62.dp)
                                    .clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = {
                                            viewModel.giftChoose.value = index
                                        }
                                    )
                            ) {
                                // FillBounds stretches the chosen or unchosen artwork to the exact
                                // card size, ignoring its aspect ratio.
                                Image(
                                    painter = painterResource(
                                        id = if (!isChoose) {
                                            R.mipmap.ic_gift_unchoose
                                        } else {
                                            R.mipmap.ic_gift_choose
                                        }
                                    ),
                                    contentDescription = "",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.FillBounds
                                )
                                // Drawn after the background image, so the brand logo and duration
                                // sit over the artwork, inset 7dp left and 3dp top.
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(start = 7.dp, top = 3.dp)
                                ) {
                                    // Brands other than "ak", "tm" and "yb" fall back to the
                                    // ic_loading_loudou image.
                                    Image(
                                        painter = painterResource(id =
                                        when(gift.brand) {
                                            "ak" -> R.mipmap.ic_ak
                                            "tm" -> R.mipmap.ic_tm
                                            "yb" -> R.mipmap.ic_yb
                                            else -> R.mipmap.ic_loading_loudou
                                        }),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .padding(bottom = 10.dp)
                                            .height(17.dp),

                                        contentScale = ContentScale.FillHeight,

                                        )

                                    // Bottom alignment lines up the lower edges of the 20sp number
                                    // and the 12sp unit.
                                    Row(verticalAlignment =
                                    Alignment.Bottom) {

                                        // Number and unit come from the same gift. Both switch to
                                        // 0xFF155F89 when this card's index equals giftChoose, the
                                        // same colour that marks a selected product price.
                                        Text(
                                            text = gift.duration.toString(),
                                            color =
                                            if (!isChoose) {
                                                titleBlack
                                            } else{
                                                Color(0xFF155F89)
                                            },
                                            fontSize = 20.sp,
                                            lineHeight = 20.sp,
                                            fontWeight = FontWeight(900)
                                        )
                                        Text(
                                            text = gift.unit,
                                            color = if (!isChoose) {
                                                titleBlack
                                            } else{
                                                Color(0xFF155F89)
                                            },
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight(900)
                                        )
                                    }
                                }

                            }
                        }

                    }

                    // Expiry and unit are each read from the first gift whose brand is "ak". Both
                    // lookups search the list separately.
                    Text(
                        text = "AK会员有效期" + (selectedProduct?.gifts?.firstOrNull { it.brand == "ak" }?.expire ?: "") + (selectedProduct?.gifts?.firstOrNull { it.brand == "ak" }?.unit ?: ""),
                        modifier =
                        Modifier.padding(start = 10.dp, top = 12.dp),
                        color = grayD8,
                        fontSize = 10.sp,
                        fontWeight = FontWeight(400)
                    )
                }

                // choosePayWay holds 1 for the first row and 2 for the second. Any other value,
                // including the starting one if it is neither, leaves both markers unticked.
                Column(
                    modifier =
                    Modifier.padding(horizontal = 16.dp)
                ) {
                    // Each row remembers its own interaction source, which keeps it stable across
                    // recompositions. With indication null there is no ripple, and only the marker
                    // shows the choice.
                    val interactionSource = remember { MutableInteractionSource() }
                    // clickable comes after the inner 16dp horizontal padding. The tap area is
                    // therefore the padded content only, not the 16dp side strips. Value 1 marks
                    // the Alipay row.
                    Row(
                        modifier =
                        Modifier
                            .padding(top = 12.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(
                                color = backgroundColor,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 16.dp)
                            .clickable (
                                indication = null,
                                interactionSource = interactionSource,
                                onClick = { viewModel.choosePayWay.value = 1 }
                            )
                ,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // FillHeight scales the logo to the 22dp height and lets its width follow
                        // the image's aspect ratio.
                        Image(
                            painter = painterResource(
                                id =
                                R.mipmap.ic_alipay
                            ),
                            contentDescription = "",
                            modifier =
                            Modifier.height(
                                22.dp
                            ),
                            contentScale = ContentScale.FillHeight
                        )
                        // Pushes the choice marker to the row's far end.
                        Spacer(modifier = Modifier.weight(1f))
                        // Only this 12dp marker reflects the selection. The row background is the
                        // same whether or not it is chosen.
                        Image(
                            painter =
                            painterResource(
                                id =
                                if (viewModel.choosePayWay.value == 1) R.mipmap.ic_choose else R.mipmap.ic_unchoose
                            ),
                            contentDescription = "",
                            modifier = Modifier.size(12.dp)
                        )
                    }

                    val interactionSource1 = remember { MutableInteractionSource() }
                    // Same layout as the row above. Value 2 marks the WeChat Pay row.
                    Row(
                        modifier =
                        Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(
                                color = backgroundColor,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 16.dp)
                            .clickable(
                                indication = null,
                                interactionSource = interactionSource1,
                                onClick = { viewModel.choosePayWay.value = 2 }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same 22dp FillHeight treatment as the logo in the row above, so both
                        // logos line up in height.
                        Image(
                            painter =
                            painterResource(id =
                            R.mipmap.ic_wx_pay
                            ),
                            contentDescription = "",
                            modifier =
                            Modifier.height(
                                22.dp
                            ),
                            contentScale = ContentScale.FillHeight
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Ticked only when choosePayWay equals 2, so at most one of the two
                        // markers is ever ticked.
                        Image(
                            painter =
                            painterResource(
                                id = if (viewModel.choosePayWay.value == 2) R.mipmap.ic_choose else R.mipmap.ic_unchoose,
                                ),
                            contentDescription = "",
                            modifier = Modifier.size(12.dp)
                        )
                    }

                }

                // Keeps the last payment row clear of the overlaid pay column. That column uses
                // 57dp bottom padding, 15dp under the button and 44dp of button, about 116dp
                // before the agreement lines.
                Spacer(modifier = Modifier.height(160.dp))

            }

        }

        // Placed after the Column in the Box, so it draws on top of the header card and the top of
        // the panel.
        Image(
            painter = painterResource(id = R.mipmap.ic_vip_top),
            contentDescription = "",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 58.dp, end = 39.dp)
                .size(width = 114.dp, height = 94.dp)
        )

        // Agreement tick state. It uses remember, so it starts unticked each time the page enters
        // composition and is not restored after a configuration change.
        val choose = remember {
            mutableStateOf(false)
        }

        // Controls the agreement prompt. It is only set to true by the pay button, and
        // chargeTipsDialog is given the state itself.
        val showTipsDialog = remember {
            mutableStateOf(false)
        }
        // Aligned to the Box's bottom centre, this column floats over the scrolling panel instead
        // of being part of it, so the pay button stays in view while the panel scrolls.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 57.dp)
                .align(Alignment.BottomCenter),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // An order is created only when the agreement is ticked. Otherwise the prompt is shown
            // instead. The container colour is transparent so the chargeBtnBg background set in
            // the modifier shows through.
            Button(
                onClick = {
                          if (choose.value) {
                              // Takes no arguments. The product, gift and pay-way choices were
                              // already written into the view model by the taps above.
                              viewModel.createPayOrder()
                          } else {
                              // No order is created on this path. chargeTipsDialog is given this
                              // state and decides whether the order follows.
                              showTipsDialog.value = true
                          }
                          },
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 15.dp)
                    .height(44.dp)
                    .background(
                        chargeBtnBg,
                        shape = RoundedCornerShape(8.dp)
                    ),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(8.dp),
            ) {
                // Shows "0" when no product is selected yet.
                Text(
                    text = ("立即支付 " + (selectedProduct?.product_price ?: "0") + "元"),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight(600)
                )
            }
            // Top alignment keeps the 12dp tick level with the first line when the agreement text
            // wraps onto several lines.
            Row(verticalAlignment = Alignment.Top) {
                val interactionSource = remember { MutableInteractionSource() }
                // Only the 12dp icon toggles the tick; tapping the agreement text opens links
                // instead.
                Image(
                    painter = painterResource(
                        id = if (choose.value) {
                            R.mipmap.ic_choose
                        } else {
                            R.mipmap.ic_unchoose
                              }
                    ),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .size(12.dp)
                        .clickable(
                            indication = null,
                            interactionSource = interactionSource,
                            onClick = { choose.value = !choose.value }
                        )
                )

                // Lead-in text, two link labels with their targets and a closing note. They are
                // appended to the annotated string below in that order.
                val normalText = "开通前请确认"
                val linkText = "《服务协议》"
                val linkUrl = "https://www.vendor.example/html/service-agreement.html"
                val linkText1 = "《隐私政策》"
                val linkUrl1 = "https://www.vendor.example/html/privacy-agreement.html"
                val normalText1 = "烬主机加速器仅支持加速境内、境外法律法规允许访问的内容，无翻墙功能"


                // Both links use the tag "tag". The click handler ignores tags and takes whatever
                // annotation covers the tapped offset. The two link texts are appended with no
                // separator between them.
                val annotatedString = buildAnnotatedString {
                    // 添加普通文本
                    append(normalText)

                    // 添加可点击的链接文本
                    pushStringAnnotation(tag = "tag", annotation = linkUrl)
                    // The link colour equals the 0xFF333333 base colour in the TextStyle below, so
                    // links look the same as the surrounding text.
                    withStyle(style = SpanStyle(color = Color(0xFF333333))) {
                        append(linkText)
                    }
                    // Ends the URL annotation. withStyle already pops its own style, so without
                    // this pop normalText1 and the second link would also carry the first URL.
                    pop()

                    // 添加可点击的链接文本1
                    pushStringAnnotation(tag = "tag", annotation = linkUrl1)
                    // Same style as the first link. The annotation pushed just before covers only
                    // linkText1.
                    withStyle(style = SpanStyle(color = Color(0xFF333333))) {
                        append(linkText1)
                    }
                    // Ends the second URL annotation so normalText1 is plain, non-clickable text.
                    pop()

                    // 添加普通文本
                    append(normalText1)
                }

                // 可点击的文本
                ClickableText(
                    text = annotatedString,
                    modifier = Modifier.wrapContentWidth(),
                    style = TextStyle(
                        color = Color(0xFF333333),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    ),
                    onClick = { offset ->
                        // 处理点击事件
                        logD("offset ： $offset")
                        val range = annotatedString.getStringAnnotations(offset, offset).firstOrNull()
                        if (!range?.item.isNullOrEmpty()) {
                            // Only taps that land on an annotated span with a non-empty URL
                            // navigate. Taps on plain text do nothing.
                            goWebView(navController, range?.item ?: "")
                        }
                    }
                )

            }

        }


        // Confirming the prompt counts as accepting the agreement. It ticks the box and then
        // creates the order, the same call the button makes when already ticked.
        chargeTipsDialog(
            showTipsDialog = showTipsDialog,
            onClick = {
                choose.value = true
                viewModel.createPayOrder()
            }
        )


    }

}
