/*
 * Walks the user through deleting the account in three steps, drawn one at a time inside a single
 * page. The steps are a notice of consequences with a confirmation dialog, a scrolling agreement
 * that can only be accepted after a countdown, and a phone-code check. The step number is one
 * MutableState owned by accountDestroyPage and passed to each private step, which adds one to it
 * when its button is accepted. The last step reads and writes LoginViewModel state for the phone,
 * the code, the send-code flow and the error text. After a successful logOut, it clears the local
 * session and leaves the page.
 */
package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LoginViewModel
import com.quatator.route.SendCodeState
import com.quatator.route.LocalNavController
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.startBtnUnClickBg
import com.quatator.route.util.UserInfo
import com.quatator.route.util.getHideStr
import com.quatator.route.util.logout
import com.quatator.route.util.replaceBlank
import com.quatator.route.util.toast
import kotlinx.coroutines.delay

/**
 * Three-step account deletion flow: notice (1), agreement (2), phone-code verification (3). The
 * step index is held with remember, so it starts again at 1 each time this screen enters
 * composition.
 */
@Composable
fun accountDestroyPage(){
    // The same MutableState instance is passed to every step. A step advances the flow by writing
    // to it, and the when below then composes the next step in its place, dropping everything the
    // previous step remembered.
    val currentPage = remember { mutableStateOf(1) }
    // The outer column holds the app bar at the top and, below it, the step area that fills the
    // rest of the screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top) {
        // The bar sits outside the when, so the title stays the same through all three steps.
        AppBar("注销账号", Color.Transparent)
        Spacer(modifier = Modifier.height(20.dp))
        // The step functions are ColumnScope extensions, so they can be called only from inside a
        // Column like this one.
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // Each step moves forward by incrementing currentPage. There is no way back to an
            // earlier step, and any value outside 1..3 shows only the app bar.
            when(currentPage.value){
                // Steps 1 and 2 each add exactly one to currentPage when accepted, so the order 1,
                // 2, 3 cannot be skipped.
                1 -> noticeStep(currentPage)
                2 -> agreementStep(currentPage)
                // verifyStep never changes currentPage. The page is left only through popBackStack
                // after a successful logOut.
                3 -> verifyStep(currentPage)
            }
        }
    }
}

/**
 * Step 1 lists what deletion costs the user. The button opens a confirmation dialog, and only the
 * dialog's confirm action moves on to step 2.
 */
@Composable
private fun ColumnScope.noticeStep(currentPage:MutableState<Int>) {
    val navController = LocalNavController.current


    // Controls whether the confirmation dialog is shown. It is remembered inside noticeStep, so it
    // starts as false every time step 1 is composed.
    val showDialog = remember {
        mutableStateOf(false)
    }

    // This value gates the button: above 0 it greys the button out and blocks taps. It starts at
    // 0, so the button is active on the first frame, before the effect below has done anything.
    val time=remember {
        mutableStateOf(0)
    }
    // key1 = true never changes, so this effect runs once each time noticeStep enters composition and
    // is not restarted by recomposition.
    LaunchedEffect(key1 = true) {
        // The range 0 downTo 0 has a single element, so time is 0 from the start and still 0 after
        // the one-second delay. The button is therefore usable right away.
        for (i in 0 downTo 0) { // 从0倒计时到0
            delay(1000) // 每次暂停1秒钟

            // Under the default equality policy of mutableStateOf, writing 0 over 0 is not a
            // change, so this write triggers no recomposition.
            time.value = i // 更新状态值到UI
        }
    }


    // The content column of step 1 is inset 24dp on each side and holds the heading, the
    // consequences text and then the button area.
    Column(modifier = Modifier
        .padding(horizontal = 24.dp)
        ,
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
    ) {
        // The heading is centered over the full width, with 15dp of space below it.
        Text(text = "注销账户后果：：",
            modifier = Modifier
                .padding(bottom = 15.dp)
                .fillMaxWidth(), color = Color(0XFF737373), fontSize = 17.sp,
            textAlign = TextAlign.Center
        )
        // Three numbered consequences, with each "\n\n" pair giving one blank line between points.
        Text(text = "1、账户一旦被注销将不可恢复，账户相关的私有数据将被永久删除。\n" +
                "\n" +
                " 2、您将无法登录使用本账户。个人资料和历史信息(包括但不限于用户名、头像等)都将无法找回。\n" +
                "\n" +
                "3、此账号的会员时长、优惠券、时长卡都将失效，账户剩余时长无法转移，且注销后不可退款。",
            modifier = Modifier
                .padding(top = 14.dp)
                .fillMaxWidth(),
            color = Color(0XFF737373), fontSize = 14.sp
        )

        Spacer(modifier = Modifier.weight(1f))
        // Fills the space left below the text, so the 170dp strip inside it can be pinned to the
        // bottom of the step area.
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // This strip has a fixed height of 170dp and is aligned to the bottom. The button sits
            // at its bottom centre.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .align(Alignment.BottomCenter), contentAlignment = Alignment.BottomCenter) {
                // Padding comes before height, background and clickable, so the 54dp gap below is
                // outside the painted 44dp button and does not take taps. The laid-out size is
                // 310dp by 98dp.
                Box(
                    modifier = Modifier
                        .padding(bottom = 54.dp)
                        .height(44.dp)
                        .width(310.dp)
                        .background(
                            brush = if (time.value > 0) startBtnUnClickBg else startBtnBg,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Clicks do nothing while time is above 0. This matches the
                            // unclickable background chosen by the same time.value > 0 test.
                            if (time.value == 0) {

                                showDialog.value = true

                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The white label is centered in the button, and its text does not change with
                    // time.
                    Text(
                        text = "已阅读注销须知，下一步", fontSize = 16.sp, style = TextStyle(
                            color = Color.White,
                            fontWeight = FontWeight.Normal
                        )
                    )
                }
            }
        }
        // Dismissing by back press or an outside tap only hides the dialog. It does not advance
        // the step.
        if (showDialog.value)
            // Dialog draws in its own window above the page, so declaring it here does not affect
            // the layout of the column.
            Dialog(onDismissRequest = { showDialog.value=false }) {
                // The dialog card is 271dp wide with a white rounded background, and its height
                // follows its content.
                Column(modifier = Modifier
                    .width(271.dp)
                    .background(color = Color.White, shape = RoundedCornerShape(12.dp)),
                    horizontalAlignment = Alignment.CenterHorizontally){
                    Spacer(modifier = Modifier.height(28.dp))
                    // The warning title uses the material Text, not the material3 Text imported
                    // for the rest of the page.
                    androidx.compose.material.Text(text="警告", color= Color(0xFF333333), fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
                    // The message is narrowed to 236dp inside the 271dp card, so it keeps a margin
                    // on both sides.
                    androidx.compose.material.Text(text="注销后，PC及移动端加速器权益及资产（会员、评论等）都将删除且无法恢复。确认要继续注销吗？",
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .width(236.dp),
                        color= Color(0XFF737373), fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)

                    // In this horizontal divider, the 30dp top padding is applied before the 1dp
                    // height and the background. Only a 1dp line is painted, and the gap above it
                    // shows the white card.
                    androidx.compose.foundation.layout.Spacer(modifier = Modifier
                        .padding(top = 30.dp)
                        .height(1.dp)
                        .fillMaxWidth()
                        .background(color = Color(0XFFE3E3E3)))
                    // The action row is 44dp tall. Its two 135dp buttons and the 1dp divider add
                    // up to 271dp, the card width, so the row is filled exactly.
                    Row(modifier = Modifier
                        .height(44.dp)
                        .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ){
                        // The confirm action fills the left 135dp cell. The whole cell takes taps,
                        // and indication is null, so no ripple is drawn.
                        androidx.compose.material.Text(text = "确认注销", modifier = Modifier
                                .width(135.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // Incrementing moves to step 2, which takes noticeStep and its
                                    // dialog out of composition. Resetting showDialog keeps the
                                    // flag consistent for the next time noticeStep is composed.
                                    currentPage.value += 1
                                    showDialog.value = false
                                },
                            color = Color(0XFF333333), fontSize = 16.sp, textAlign = TextAlign.Center)
                        // This vertical divider uses fillMaxHeight, so it takes the full 44dp of
                        // the row.
                        androidx.compose.foundation.layout.Spacer(modifier = Modifier
                            .fillMaxHeight()
                            .width(1.dp)
                            .background(color = Color(0XFFE3E3E3)))
                        // Cancel, drawn in red, sits in the right half. It only hides the dialog
                        // and leaves currentPage at 1.
                        androidx.compose.material.Text(text = "取消", modifier = Modifier
                                .width(135.dp)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    showDialog.value = false
                                },
                            color = Color(0XFFFF5151), fontSize = 16.sp, textAlign = TextAlign.Center)
                    }
                }
            }

    }

}
/**
 * Step 2 shows the deletion agreement. It holds the confirm button disabled for a ten-second
 * reading countdown.
 */
@Composable
private fun ColumnScope.agreementStep(currentPage:MutableState<Int>) {
    val navController = LocalNavController.current


    // Starts at 10 so the label reads "（10）" at once. The loop then writes 9..0 one second apart,
    // for example "（7）" after about 3 s, and reaches 0 after about 10 s.
    val time = remember {
        mutableStateOf(10)
    }
    // Keyed on a constant, the countdown starts once when step 2 is composed. It is cancelled
    // along with step 2 once currentPage moves to 3.
    LaunchedEffect(key1 = true) {
        for (i in 9 downTo 0) { // 从9倒计时到0
            delay(1000) // 每次暂停1秒钟
            time.value = i // 更新状态值到UI
        }
    }



    // This box holds the scrolling agreement and, on top of it, the bottom button overlay. Both
    // fill the same box.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopCenter
    ) {
        // The bottom padding here, together with the 260dp spacer at the end, lets the last lines
        // of the agreement scroll up past the 200dp button overlay so they can be read.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .padding(bottom = 64.dp)
            .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
        ) {
            // The agreement title is centered with 16dp below it, and it scrolls with the text.
            Text(text = "注销账户协议",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                fontSize = 17.sp,
                textAlign = TextAlign.Center
            )
            // The whole agreement is one Text inside the scroll column, so the scroll range grows
            // with the length of this string.
            Text(
                text = "在此特别提醒用户认真阅读、充分理解本协议∶\n" +
                        "\n" +
                        "本《账号注销协议》中“用户\"是指使用“示例应用\"及其关联运营的其他软件服务，注册账号成为示例应用的个人或者企业。\n" +
                        "本《账号注销协议》中“账号”是指用户以本人真实身份，并提供真实、完整的身份信息，通过相关实名注册验证，为使用示例应用软件服务，而注册并使用的账号(以下简称“账号”)。\n" +
                        "用户阅读完本《账号注销协议》并完成示例应用账号注销的，即视为对本协议的阅读和接受，并被理解为用户同意接受本协议各项条款的约束，对用户具有法律约束力。\n" +
                        "\n" +
                        "第一条本协议的组成\n" +
                        "\n" +
                        "1-1本协议是《用户协议》《隐私政策》的组成部分。如本协议与《用户协议》、《隐私政策》内容存在冲突的，或存在未尽事宜，以本协议订立日之前，示例应用发布最新的并经用户同意的《用户协议》、《隐私政策》为准。\n" +
                        "\n" +
                        "第二条示例应用账号的注销政策\n" +
                        "\n" +
                        "2-1示例应用账号分为安卓端账号、IOS端账号。用户可分别通过点击进入示例应用安卓端APP、示例应用lOS端APP内的“账号注销”入口，勾选注销原因，阅读并勾选同意《账号注销协议》，通过验证，点击“确认注销\"后，即可完成示例应用账号的注销。\n" +
                        "2-2账号注销后不能重新注册。\n" +
                        "2-3若示例应用账号与微信账号进行了绑定，用户需要先行自行解除前述绑定，在绑定解除后才可以完成账号注销。\n" +
                        "2-4若示例应用IOS端账号与icloud账号进行了绑定，用户需要先行自行解除前述绑定。在绑定解除后才可以完成账号注销。\n" +
                        "2-5示例应用账号注销后，账号内原有的优惠券、剩余时长、剩余翻译次数以及订单数据均将失效或清零。并且，剩余时长、剩余翻译球次数，在示例应用账号注销后将无法申请退款。\n" +
                        "2-6请用户特别注意，因平台政策，示例应用IOS端账号若开通了连续包月或者连续包季服务，在账号注销后，相应服务所对应的自动扣款程序需用户自行手动解除。若用户在注销示例应用IOS端账号后，未能自行解除相应的自动扣款程序，由此发生一切损失，示例企业概不负责。\n" +
                        "\n" +
                        "第三条账号注销的注意事项及后果\n" +
                        "\n" +
                        "3-1示例应用账号注销后，用户将无法再以该账号登录、使用或继续使用相关产品及服务，包括但不限于示例应用Android版，iOS版，“示例应用”微信公众号。\n" +
                        "3-2示例应用账号注销后，将无法申请恢复。请用户对需要备份的内容和信息提前自行做好备份。\n" +
                        "3-3示例应用账号注销后，通过该账号登录、使用对应产品及相关务下的所有内容、信息、数据、记录将会被删除或匿名化处理(但法律法规另有规定或本协议另有约定除外）。前述内容、信息、数据、记录被删除或匿名化处理，用户将无法再检索、访向、传输、获取、继续使用和找回，也无权要求示例企业司找回。如删除个人信息从技术上难以实现的，示例企业将依法停止除存储和采取必要的安全保护措施之外的处理。\n" +
                        "3-4请用户在示例应用账号注销前,妥善处理该账号内的相关权益，包括但不限于会员时长、优惠券、等级、翻译球次数等其他虚拟权益。在账号注销后，示例企业将对该账号下的全部权益（如有)做清除处理。您理解并同意通过注销账号的方式，放弃该账号号在相关产品及服务使用期间已产生但尚未消耗完毕的权益。\n" +
                        "3-5示例应用账号一旦注销，用户通过该账号与示例企业曾签署过的相关用户协议、其他权利义务文件将相应终止，除非示例企业与用户已约定继续有效或法律法规另有规定。\n" +
                        "3-6若申请注销的示例应用账号曾因违反国家相关法律法规和/或与示例企业签署的有关使用用户协议、隐私政策等相关规定被示例企业采取封号和/或其他处理措施的，为了维护用户及其他相关权利人的合法权益，在账号注销申请通过后，示例企业将在民事诉讼法规定的诉讼时效内保留与该账号有关的数据。在保留期限内，除将相关数据用于就该账号及其用户所引发的诉讼、纠纷或监管调查等之外，示例企业不会进行存储和采取必要的安全保护措施之外的处理。\n" +
                        "3-7其他因示例应用账号注销所（可能)产生的结果。\n" +
                        "\n" +
                        "第四条注销账号应具备的条件\n" +
                        "\n" +
                        "4-1申请注销的示例应用账号是用户本人注册及使用，且符合用户服务协议及相关规范中有关账号的规定。注销过程中，完成相应的验证流程。\n" +
                        "4-2该账号无任何安全风险，包括但不限于:(1)该账号在申请注销期间，无未处理完毕的(被)投诉、举报、调查、仲裁、诉讼等;(2)该账号在申请注销期间未处于非法的被检查、被调查、被限制的状态;(3）我司认为可能存在安全风险的其他情况。\n" +
                        "4-3该账号内无任何待结清的应付未付款项。\n" +
                        "4-4不存在任何由于该账号被注销而导致的与其他基于该账号的存在而产生的或维持的权利义务的纠纷，以及我司认为注销该账号会因此产生未了结的权利义务的纠纷的情况。\n" +
                        "\n" +
                        "第五条其他\n" +
                        "\n" +
                        "5-1用户已经仔细阅读与充分理解且同意本《账号注销协议》的全部内容。\n" +
                        "5-2用户已经自行检查并确认满足本协议第四条项下注销所需具备的全部条件。\n" +
                        "5-3用户在最终点击“确认注销”后，视为您已成功向我司提交了您的账号注销申请，理解为用户同意接受本协议各项条款。我们将为您进行注销操作，该账号将被永久注销，不得亦无法恢复。\n" +
                        "5-4用户理解并同意，在申请注销示例应用账号期间，如示例企业需要对相关交易、投诉或其他与相关的事项进行核实的，或者有其他合理理由的，示例企业有权冻结该账号且暂不提供注销服务，直至相关事项消除。\n" +
                        "5-5用户理解并同意，即使示例应用账号被注销，也并不代表减轻或免除用户本人理应根据相关法律法规、相关协议等需要承担的法律责任。\n",
                        fontSize = 14.sp
            )
            Spacer(modifier = Modifier.height(260.dp))
        }
        // This box is declared after the scrolling column, so it draws on top of it. The gradient
        // runs from transparent to white so text behind the button fades out.
        // navigationBarsPadding keeps the button above the system navigation bar.
        Box(modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0x00FFFFFF),
                        Color(0xFFFFFFFF),
                        Color(0xFFFFFFFF)
                    )
                )
            )
            .height(200.dp)
            .align(Alignment.BottomCenter), contentAlignment = Alignment.BottomCenter) {

            // Uses the same layout as the step 1 button. The 54dp bottom padding is outside the
            // painted and clickable 44dp area.
            Box(
                modifier = Modifier
                    .padding(bottom = 54.dp)
                    .height(44.dp)
                    .width(310.dp)
                    .background(
                        brush = if (time.value > 0 ) startBtnUnClickBg else startBtnBg,
                        shape = RoundedCornerShape(8.dp)
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Advancing is allowed only once the countdown has reached 0. Earlier taps
                        // are ignored, although the box still receives them.
                        if (time.value == 0) {
                            currentPage.value  += 1
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The label shows the remaining seconds while counting, and switches to the
                // agreement text at 0.
                val accountText = if (time.value > 0){
                    "已阅读注销账号协议（${time.value}）"
                }else "我已阅读并同意协议内容"
                // White label. accountText reads time.value, so it is recomputed on each tick.
                Text(
                    text = accountText,
                    fontSize = 16.sp, style = TextStyle(
                        color = Color.White,
                        fontWeight = FontWeight.Normal
                    )
                )
            }
        }
    }
}

/**
 * Step 3 verifies the stored phone number with a six-character code and then calls logOut.
 */
@Composable
private fun ColumnScope.verifyStep(currentPage:MutableState<Int>) {
    // Used on success to pop this page after the account has been deleted.
    val navController = LocalNavController.current
    // viewModel() returns the same LoginViewModel for as long as its ViewModelStoreOwner lives, so
    // the typed code and the error text survive recompositions of this step.
    val viewModel: LoginViewModel = viewModel()
    // collectAsState without an initial value takes a StateFlow, whose current value is shown at
    // once. Each new send state recomposes this step and runs the apply block below again.
    val sendCodeState = viewModel._sendCodeState.collectAsState()
    // This runs on every recomposition, which keeps inputPhone equal to UserInfo.phone whenever
    // this step is composed.
    viewModel.inputPhone.value = UserInfo.phone

    // The send state is read directly in the composition body. The error toast and the
    // initSendCode call below are not wrapped in an effect; initSendCode leaves Error at once. The
    // success toast runs in an effect, once each time the state becomes Start.
    sendCodeState.value.apply {
        // Inside this apply block, this is the collected SendCodeState. The error branch, the
        // button label and the tap handler below all test this one value, so they agree within a
        // composition.
        val sendFail = this is SendCodeState.Error
        if (sendFail) {
            this.exception.toast()
            viewModel.initSendCode()
        }
        if (this is SendCodeState.Start) {
            LaunchedEffect(this) { "发送成功！".toast() }
        }

        val codeStatus = remember { mutableStateOf(false) }
        // The padded area of step 3. The form column at the top and the confirm area at the bottom
        // share this box, so each can be aligned inside it.
        Box(modifier = Modifier
            .padding(horizontal = 24.dp)
            .fillMaxSize()
            ,
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
            ) {
                // Prompt shown above the masked phone number.
                Text(text = "为保障您的权益，请验证手机号码",
                    modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
                    color = Color(0XFF333333), fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                // getHideStr is applied to UserInfo.phone on every recomposition. This is the same
                // number that was copied into inputPhone above.
                var maskedPhone = getHideStr(UserInfo.phone)
                Text(text = maskedPhone,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 32.dp),
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                    style = TextStyle(Color(0XFF2777FE))
                )

                // The input row is 48dp tall. Through weight(1f), the code field takes whatever
                // width the send button leaves.
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each edit clears the previous logout error and strips blanks with
                    // replaceBlank. An edit whose stripped length exceeds 6 is dropped whole, not
                    // truncated. For example, "12 34 56" becomes "123456" and is accepted, while
                    // pasting "1234567" leaves the field as it was.
                    BasicTextField(
                        value = viewModel.inputCode.value, onValueChange = {
                            viewModel.logoutErrorStr.value = ""
                            val value = it.replaceBlank()
                            if (value.length <= 6) {
                                // True exactly when the accepted value has 6 characters.
                                codeStatus.value = value.length == 6
                                // Only accepted values are written back, so the field, its
                                // placeholder and both length checks of the confirm button all
                                // read this one value.
                                viewModel.inputCode.value = value
                            }
                        },
                        modifier = Modifier
                            .padding(horizontal = 10.dp)
                            .weight(1f),
                        textStyle = TextStyle(fontSize = 15.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = false,
                        maxLines = 1,
                        decorationBox = {
                            if (viewModel.inputCode.value.isEmpty())
                                androidx.compose.material.Text(
                                    text = "请输入验证码",
                                    color = Color(0XFFB6B6B6),
                                    style = TextStyle(fontSize = 15.sp)
                                )
                            it()
                        }
                    )
                    // Button label for each send state. Success shows the countdown from downTime.
                    // Finish, Sending and Error show the retry label. Init and any other state,
                    // such as Start, show the initial label.
                    val codeStr = when (this@apply) {
                        is SendCodeState.Init -> {
                            "获取验证码"
                        }
                        is SendCodeState.Success -> {
                            "${this@apply.downTime}后可重新获取 "

                        }

                        is SendCodeState.Finish, is SendCodeState.Sending, is SendCodeState.Error -> "重新获取"
                        else -> {
                            "获取验证码"
                        }
                    }
                    // The highlighted border, background and text colour depend on whether the
                    // label contains the initial text. Only the Init and fallback labels match.
                    // The retry label and the countdown label are both drawn grey, even though
                    // Finish and Error still respond to taps.
                    Box(modifier = Modifier
                        .height(32.dp)
                        .border(
                            1.dp,
                            color = Color(if (codeStr.contains("获取验证码")) 0XFF2777FE else 0XFFEEEEEE),
                            shape = RoundedCornerShape(6.dp)
                        )
                        .background(color = Color(if (codeStr.contains("获取验证码")) 0XFFFBFBFB else 0XFFEEEEEE))
                        .padding(horizontal = 16.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // A send is started only from Init, Finish or Error. Taps during the
                            // Success countdown, and in Sending, Start or any other state, do
                            // nothing, so a second request cannot be fired while one is pending or
                            // cooling down.
                            when (this@apply) {
                                is SendCodeState.Init -> {
                                    viewModel.sendLogoutCode()

                                }
                                is SendCodeState.Success -> {

                                }
                                is SendCodeState.Finish -> {
                                    viewModel.sendLogoutCode()
                                }
                                is SendCodeState.Error -> {
                                    viewModel.sendLogoutCode()
                                }
                                else -> {
                                }
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        Text(
                            text = codeStr, color = if (codeStr.contains("获取验证码")) Color(
                                0XFF2777FE
                            ) else Color(0XFFB6B6B6), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 14.sp
                        )
                    }
                }
                // A 1dp underline runs across the full width under the input row, painted with the
                // startBtnBg brush.
                Spacer(modifier = Modifier
                    .fillMaxWidth().height(1.dp).background(startBtnBg))

                // Every edit of the code sets logoutErrorStr to "", so an error shown here
                // disappears as soon as the user types again.
                Text(
                    text = viewModel.logoutErrorStr.value,
                    modifier = Modifier.padding(top = 14.dp).fillMaxWidth(),
                    color = Color(0XFFFF5151), fontSize = 14.sp,
                    textAlign = TextAlign.Center, lineHeight = 21.sp
                )
            }
            // The bottom area is aligned to the bottom of the padded box and lifted above the
            // navigation bar. Its 250dp height leaves space between the button and the error text
            // above it.
            Box(
                modifier = Modifier
                    .navigationBarsPadding()
                    .fillMaxWidth()
                    .height(250.dp)
                    .align(Alignment.BottomCenter),
                contentAlignment = Alignment.BottomCenter
            ) {
                // Centers the confirm button horizontally within the bottom area.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val scope = rememberCoroutineScope()

                    // The input never holds more than 6 characters, so "length < 6" for the colour
                    // and "length == 6" for the click describe the same condition from opposite
                    // sides.
                    Box(modifier = Modifier
                        .padding(top = 12.dp, bottom = 30.dp)
                        .height(50.dp)
                        .width(310.dp)
                        .background(
                            brush = if (viewModel.inputCode.value.length < 6) startBtnUnClickBg else startBtnBg,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            if (viewModel.inputCode.value.length  == 6) {
                                // On success the order is: toast, clear the local session with
                                // logout(), then pop this screen off the back stack. Nothing is
                                // done here on failure.
                                viewModel.logOut(
                                    onLogOut = {
                                        "注销成功".toast()
                                        logout()
                                        navController.popBackStack()

                                    },
                                    onFailed = {

                                    }
                                )
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        // The label is fixed. Only the background shows whether the code is
                        // complete.
                        Text(text = "确认注销",fontSize = 18.sp, style = TextStyle(color = Color.White))
                    }
                }
            }
            // Declared last inside the Box, so it draws above every other element of this step.
            PicCheckView(false, false)

        }

    }
}
