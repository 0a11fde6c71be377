/*
 * Defines the app's modal dialogs as composables driven by global MutableState flags declared
 * below. Callers elsewhere set a flag to true, along with any data it needs such as updateData or
 * agreeAction. The matching composable then shows a Dialog until a button or a dismissal sets the
 * flag back to false. TextTipsDialog and CommonDialog build a 271dp white rounded card with a
 * title, body, optional extra content and the two-button bar from DialogButtons, while TipsDialog
 * only wraps prebuilt content. A flag has an effect only while its composable is part of the
 * composition. The app-update flow passes from updateDialog to UpdatingDialog to InstallDialog
 * through DownloadViewModel.downloadProgressState.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import dev.shreyaspatil.capturable.controller.capturable
import dev.shreyaspatil.capturable.controller.rememberCaptureController
import com.quatator.route.App
import com.quatator.route.BindViewModel
import com.quatator.route.DownloadViewModel
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.mode.UpdateV2Data
import com.quatator.route.util.JumpTo
import com.quatator.route.util.UserInfo
import com.quatator.route.util.logout
import com.quatator.route.util.toast
import com.quatator.route.mainAdData
import com.quatator.route.showMainAdDialog
import com.quatator.route.R
import kotlinx.coroutines.launch

// 对话框的显示状态与所需数据：由各处调用方设置，Dialogs() 中的对话框读取
val tipsText = mutableStateOf("")
val showBindSuccessDialog = mutableStateOf(false)
val showHasBindPhone = mutableStateOf(false)
/**
 * The setter is private, so this action can be replaced only through setHasBindAction. It starts
 * as a no-op, so calling it before anything has been set does nothing.
 */
var hasBindAction: () -> Unit = {}
    private set
fun setHasBindAction(action: () -> Unit) { hasBindAction = action }
val showUnbindDialog = mutableStateOf(false)
val showVipTipsDialog = mutableStateOf(false)
val showNoBindDialog = mutableStateOf(false)
val noBindRouterName = mutableStateOf("")
val showUpdateDialog = mutableStateOf(false)
/**
 * Read by updateDialog, UpdatingDialog and InstallDialog. While it is null, the update body text
 * is empty, force is false and updateApk receives a null URL.
 */
val updateData = mutableStateOf<UpdateV2Data?>(null)
fun setUpdateData(data: UpdateV2Data?) { updateData.value = data }
val showUpdateGujianDialog = mutableStateOf(false)
val showLogOutDialog = mutableStateOf(false)
val showAgreeServiceDialog = mutableStateOf(false)
/**
 * A public var that agreeTipsDialog runs after the user agrees. Whatever was assigned last is what
 * runs, and the default does nothing.
 */
var agreeAction: () -> Unit = {}
val showNewDeviceDialog = mutableStateOf(false)

/**
 * 对话框外框：白色圆角卡片，点击外部关闭
 */
@Composable
private fun TipsDialog(show: MutableState<Boolean>, content: @Composable () -> Unit) {
    // The Dialog is composed only while the flag is true. A back press or an outside tap clears
    // the flag, which removes the dialog on the next recomposition. No card styling is applied
    // here, so the content must draw its own.
    if (show.value) {
        Dialog(onDismissRequest = { show.value = false }, content = content)
    }
}

/**
 * 底部分隔线加左右两个按钮
 */
@Composable
private fun DialogButtons(negText: String, onNeg: () -> Unit, posText: String, onPos: () -> Unit) {
    // The background comes after the padding and the height, so only the 1dp line is painted grey
    // and the 24dp gap above it stays clear.
    Spacer(
        modifier = Modifier
            .padding(top = 24.dp)
            .height(1.dp)
            .fillMaxWidth()
            .background(Color(0xFFE3E3E3))
    )
    Row(
        Modifier
            .height(44.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty negText drops both the left button and the vertical divider, leaving a single
        // positive button centered by SpaceEvenly. updateDialog and InstallDialog rely on this for
        // forced updates.
        if (negText.isNotEmpty()) {
            Text(
                text = negText,
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onNeg
                ),
                color = Color(0xFF101010),
                fontSize = 16.sp
            )
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(1.dp)
                    .background(Color(0xFFE3E3E3))
            )
        }
        // The positive button is always composed, even when posText is empty.
        Text(
            text = posText,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onPos
            ),
            color = Color(0xFF2777FE),
            fontSize = 16.sp
        )
    }
}

/**
 * 标题、正文加两个按钮的对话框
 */
@Composable
private fun TextTipsDialog(
    show: MutableState<Boolean>,
    title: String,
    text: String,
    negText: String = "取消",
    onNeg: () -> Unit = { show.value = false },
    posText: String = "确定",
    dismissible: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    onPos: () -> Unit
) {
    // Returning early composes nothing while the dialog is hidden, including its Dialog window.
    if (!show.value) return
    // When dismissible is false, both dismiss properties are off and onDismissRequest ignores
    // requests, so only the buttons can close the dialog.
    Dialog(
        onDismissRequest = { if (dismissible) show.value = false },
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible)
    ) {
        Column(
            Modifier
                .width(271.dp)
                .background(Color.White, RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(28.dp))
            // An empty title skips both the title text and its 12dp spacer, so the body sits 28dp
            // below the top edge.
            if (title.isNotEmpty()) {
                Text(text = title, color = Color(0xFF101010), fontSize = 17.sp, fontWeight = FontWeight.W500)
                Spacer(modifier = Modifier.height(12.dp))
            }
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Color(0xFF333333),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            // Extra content runs with the card's ColumnScope as receiver and is placed between the
            // body and the button bar.
            content?.invoke(this)
            DialogButtons(negText, onNeg, posText, onPos)
        }
    }
}

/**
 * 通用对话框：在 build 中设置 CommonDialogData。没有设置点击事件的按钮点击后关闭对话框
 */
@Composable
fun CommonDialog(show: MutableState<Boolean>, build: CommonDialogData.() -> Unit) {
    if (!show.value) return
    // A fresh CommonDialogData is built on every recomposition, so the dialog always reflects the
    // values from the latest build lambda.
    val data = CommonDialogData().apply(build)
    // There is no non-dismissible mode here, so a back press or an outside tap always closes this
    // dialog.
    Dialog(onDismissRequest = { show.value = false }) {
        Column(
            Modifier
                .width(271.dp)
                .background(Color.White, RoundedCornerShape(12.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(28.dp))
            if (data.title.isNotEmpty()) {
                Text(text = data.title, color = Color(0xFF101010), fontSize = 17.sp, fontWeight = FontWeight.W500)
                Spacer(modifier = Modifier.height(12.dp))
            }
            // An empty context skips the body text entirely, unlike TextTipsDialog, which always
            // draws its body.
            if (data.context.isNotEmpty()) {
                Text(
                    text = data.context,
                    modifier = Modifier.padding(horizontal = 20.dp),
                    color = Color(0xFF333333),
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
            data.content?.invoke(this)
            // An empty negBtnText hides the left button through DialogButtons, and a null click
            // handler falls back to clearing show.
            DialogButtons(
                data.negBtnText, data.negBtnClick ?: { show.value = false },
                data.posBtnText, data.posBtnClick ?: { show.value = false }
            )
        }
    }
}

/**
 * 充值前未勾选协议时的提示，同意后执行 onClick
 */
@Composable
fun chargeTipsDialog(showTipsDialog: MutableState<Boolean>, onClick: () -> Unit) {
    // Keeps the default 取消 button, which only clears the flag.
    TextTipsDialog(
        show = showTipsDialog,
        title = "温馨提示",
        text = "请阅读并同意《服务协议》和《隐私政策》",
        posText = "同意并支付"
    ) {
        // The flag is cleared before onClick runs, so the tips dialog is already hidden even if
        // onClick opens another dialog or navigates.
        showTipsDialog.value = false
        onClick()
    }
}

/**
 * 首次打开应用时的隐私政策确认：同意后才初始化各 SDK 并进入首页，不同意则退出
 */
@Composable
fun launchDialog() {
    val navController = LocalNavController.current
    // The show state is local and remembered, so it starts true each time launchDialog enters the
    // composition, and no global flag controls it.
    val show = remember { mutableStateOf(true) }
    // Because the dialog is not dismissible, the user must choose 不同意, which finishes
    // MainActivity.mainActivity when it is set, or 同意. The link row lets them open either
    // agreement in goWebView first.
    TextTipsDialog(
        show = show,
        title = "用户服务协议和隐私政策",
        text = "欢迎使用！请您仔细阅读《用户服务协议》和《隐私政策》，同意后开始使用我们的服务",
        negText = "不同意",
        onNeg = { MainActivity.mainActivity?.finish() },
        posText = "同意",
        dismissible = false,
        content = {
            // 协议链接
            Row(Modifier.padding(top = 8.dp)) {
                Text(
                    text = "《用户服务协议》",
                    modifier = Modifier.clickable { goWebView(navController, UserInfo.URL_SERVICE_AGREEMENT) },
                    color = Color(0xFF2777FE),
                    fontSize = 14.sp
                )
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.clickable { goWebView(navController, UserInfo.URL_PRIVACY_AGREEMENT) },
                    color = Color(0xFF2777FE),
                    fontSize = 14.sp
                )
            }
        }
    ) {
        // Hides the dialog, sets UserInfo.isFirstOpen to false and App.agreementAccepted to true,
        // and only then navigates with goToMain.
        show.value = false
        UserInfo.isFirstOpen = false
        App.agreementAccepted.value = true
        goToMain(navController)
    }
}

/**
 * 首页活动弹窗：点击图片打开活动链接
 */
@Composable
fun mainAdDialog() {
    val navController = LocalNavController.current
    // Nothing is shown while mainAdData is null, even if showMainAdDialog is true. The data is
    // read once for each recomposition.
    val data = mainAdData.value ?: return
    if (!showMainAdDialog.value) return
    Dialog(onDismissRequest = { showMainAdDialog.value = false }) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = data.img,
                contentDescription = data.title,
                modifier = Modifier
                    .width(300.dp)
                    .clickable {
                        showMainAdDialog.value = false
                        // link_html takes precedence. When both links are set, only the web page
                        // opens, and when neither is set, the tap just closes the dialog.
                        if (!data.link_html.isNullOrEmpty()) {
                            goWebView(navController, data.link_html)
                        } else if (!data.link_app.isNullOrEmpty()) {
                            JumpTo(data.link_app)
                        }
                    },
                contentScale = ContentScale.FillWidth
            )
            Spacer(modifier = Modifier.height(16.dp))
            Image(
                painter = painterResource(id = R.mipmap.ic_close),
                contentDescription = "",
                modifier = Modifier
                    .size(28.dp)
                    .clickable { showMainAdDialog.value = false }
            )
        }
    }
}

/**
 * These four wrappers each pair a global flag with prebuilt DialogSlots content. TipsDialog adds
 * only the show check and clears the flag on a back press or an outside tap.
 */
@Composable
fun HasBindTipsDialog() {
    TipsDialog(showHasBindPhone, DialogSlots.rebindConfirmDialog)
}

@Composable
fun BindSuccessTipsDialog() {
    TipsDialog(showBindSuccessDialog, DialogSlots.bindTipsDialog)
}

@Composable
fun NoBindTipsDialog() {
    TipsDialog(showNoBindDialog, DialogSlots.unbindDialog)
}

@Composable
fun vipTipsDialog() {
    TipsDialog(showVipTipsDialog, DialogSlots.vipRequiredDialog)
}

/**
 * 路由器解绑确认
 */
@Composable
fun UnbindTipsDialog() {
    // viewModel() returns the MainViewModel tied to the nearest ViewModelStoreOwner, so this
    // dialog acts on the same instance as the screen that hosts it.
    val viewModel: MainViewModel = viewModel()
    val navController = LocalNavController.current
    TextTipsDialog(
        show = showUnbindDialog,
        title = "",
        text = "确定解绑该路由器吗？解绑后将断开所有加速",
        posText = "解绑"
    ) {
        showUnbindDialog.value = false
        // When chooseRouter is null, confirming only closes the dialog.
        chooseRouter.value?.let {
            // The toast and popBackStack run only inside the callback handed to unbindRoute, never
            // directly on the tap.
            viewModel.unbindRoute(it.id) {
                "解绑成功".toast()
                navController.popBackStack()
            }
        }
    }
}

/**
 * 路由器固件（插件）升级确认
 */
@Composable
fun updateGujianDialog() {
    val viewModel: MainViewModel = viewModel()
    TextTipsDialog(
        show = showUpdateGujianDialog,
        title = "固件升级",
        text = "发现路由器新固件版本，升级过程中加速会短暂中断，是否立即升级？",
        posText = "立即升级"
    ) {
        showUpdateGujianDialog.value = false
        // Sends the chosen router's route_mac to updatePlugin. With no router chosen, the tap only
        // closes the dialog.
        chooseRouter.value?.let { viewModel.updatePlugin(it.route_mac) }
    }
}

/**
 * APP 新版本提示：update_logic 为 30 时为强制更新，不能关闭
 */
@Composable
fun updateDialog() {
    val downloadViewModel: DownloadViewModel = viewModel()
    // When force is true, the 以后再说 button is hidden and dismissal is disabled, so 立即更新 is the only
    // way out. A null updateData gives force false.
    val force = updateData.value?.update_logic == 30
    TextTipsDialog(
        show = showUpdateDialog,
        title = "发现新版本",
        text = updateData.value?.let { "${it.desc}\n${it.update_msg}" } ?: "",
        negText = if (force) "" else "以后再说",
        posText = "立即更新",
        dismissible = !force
    ) {
        // The prompt hides before the download starts, after which UpdatingDialog shows progress
        // based on downloadProgressState.
        showUpdateDialog.value = false
        downloadViewModel.getDownloadSpeed()
        downloadViewModel.updateApk(updateData.value?.file_url)
    }
}

/**
 * 下载新版本的进度，下载完成后交给系统安装
 */
@Composable
fun UpdatingDialog() {
    val downloadViewModel: DownloadViewModel = viewModel()
    val progress = downloadViewModel.downloadProgressState.value
    // The dialog is shown when the state equals DOWNLOAD_START, lies within DOWNLOAD_PROGRESS or
    // equals DOWNLOAD_FAIL. Any other value renders nothing.
    val downloading = progress == DownloadViewModel.DOWNLOAD_START || progress in DownloadViewModel.DOWNLOAD_PROGRESS
    val failed = progress == DownloadViewModel.DOWNLOAD_FAIL
    if (!downloading && !failed) return
    // The dismiss handler is empty and both dismiss properties are off, so this dialog goes away
    // only when the progress state changes.
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        Column(
            Modifier
                .width(271.dp)
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(vertical = 24.dp, horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (failed) {
                Text(text = "下载失败", color = Color(0xFF101010), fontSize = 16.sp)
                // 取消 writes -1 to downloadProgressState, and 重试 calls updateApk again with the
                // same file_url.
                DialogButtons(
                    "取消", { downloadViewModel.downloadProgressState.value = -1 },
                    "重试", { downloadViewModel.updateApk(updateData.value?.file_url) }
                )
            } else {
                // At DOWNLOAD_START this shows 0%. Within the progress range, the state value
                // itself is the percent: 45 gives the text 45% and a bar at 0.45.
                val percent = if (progress in DownloadViewModel.DOWNLOAD_PROGRESS) progress else 0
                Text(text = "正在下载新版本 $percent%", color = Color(0xFF101010), fontSize = 16.sp)
                Spacer(modifier = Modifier.height(16.dp))
                LinearProgressIndicator(progress = percent / 100f, modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = downloadViewModel.speedTextStr.value, color = Color(0xFF737373), fontSize = 12.sp)
            }
        }
    }
}

/**
 * 新版本下载完成：系统安装界面被关闭后可再次安装
 */
@Composable
fun InstallDialog() {
    val downloadViewModel: DownloadViewModel = viewModel()
    // The show state is remembered locally, so once 取消 clears it, the prompt stays hidden for as
    // long as this composable remains in the composition.
    val show = remember { mutableStateOf(true) }
    if (downloadViewModel.downloadProgressState.value != DownloadViewModel.DOWNLOAD_SUCCESS) return
    // Uses the same force rule as updateDialog: update_logic 30 hides 取消 and disables dismissal.
    val force = updateData.value?.update_logic == 30
    TextTipsDialog(
        show = show,
        title = "",
        text = "新版本已下载完成",
        negText = if (force) "" else "取消",
        posText = "立即安装",
        dismissible = !force
    ) {
        // The positive action does not clear show, so the prompt stays on screen and tapping 立即安装
        // again calls updateApk once more with the same URL.
        downloadViewModel.updateApk(updateData.value?.file_url)
    }
}

/**
 * 退出登录确认
 */
@Composable
fun logOutTipsDialog() {
    TextTipsDialog(
        show = showLogOutDialog,
        title = "",
        text = "确定退出登录吗？",
        posText = "退出"
    ) {
        // The dialog is hidden, logout runs, and only then does navigation go to the main route.
        showLogOutDialog.value = false
        logout()
        JumpTo("main", true)
    }
}

/**
 * 登录前未勾选协议时的提示，同意后执行 agreeAction
 */
@Composable
fun agreeTipsDialog() {
    TextTipsDialog(
        show = showAgreeServiceDialog,
        title = "温馨提示",
        text = "请阅读并同意《用户服务协议》和《隐私政策》",
        posText = "同意"
    ) {
        // The dialog is hidden before agreeAction runs, so whatever action was assigned last
        // executes.
        showAgreeServiceDialog.value = false
        agreeAction()
    }
}

/**
 * 商业版发现新设备：去整理待绑定设备列表，或不再提示
 */
@Composable
fun FindNewDeviceTips() {
    // 不再提示 sets UserInfo.hasNewClientDialogTips to false and closes the dialog, while 去整理 just
    // closes it and jumps to BindNewDeviceListScreen.
    TextTipsDialog(
        show = showNewDeviceDialog,
        title = "发现新设备",
        text = "路由器下发现新设备，是否前往整理设备列表？",
        negText = "不再提示",
        onNeg = {
            UserInfo.hasNewClientDialogTips = false
            showNewDeviceDialog.value = false
        },
        posText = "去整理"
    ) {
        showNewDeviceDialog.value = false
        JumpTo("BindNewDeviceListScreen")
    }
}

/**
 * 二维码编辑弹窗（底部弹出）：codeEditClient 的二维码票据，保存到相册，修改终端名称
 */
@Composable
fun QRCodePopup() {
    val bindViewModel: BindViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val hiddenTicketController = rememberCaptureController()
    // With no client selected, the popup draws nothing. This is checked after the controller and
    // scope are created, so their remembered slots keep the same order on every composition.
    val client = codeEditClient.value ?: return
    // Keyed on client.id, so switching to another client resets the field to that client's
    // hostname, while typed edits survive recomposition for the same client.
    var hostname by remember(client.id) { mutableStateOf(client.hostname) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "编辑设备名称", color = Color(0xFF101010), fontSize = 17.sp, fontWeight = FontWeight.W500)
        Spacer(modifier = Modifier.height(16.dp))
        // capturable attaches hiddenTicketController to this 180dp column only, so saveQrCode
        // captures the QrTicketItem ticket without the title or buttons.
        Column(modifier = Modifier.width(180.dp).capturable(hiddenTicketController)) {
            QrTicketItem(client)
        }
        Text(
            text = "保存到相册",
            modifier = Modifier
                .padding(vertical = 12.dp)
                .clickable(remember { MutableInteractionSource() }, null) {
                    // Launched in the rememberCoroutineScope scope, which is cancelled if
                    // QRCodePopup leaves the composition.
                    scope.launch { saveQrCode(hiddenTicketController) }
                },
            color = Color(0xFF2777FE),
            fontSize = 14.sp
        )
        // The field is single-line and writes only to the local hostname. Nothing is sent until 保存
        // is tapped, and an empty name is passed along unchanged.
        BasicTextField(
            value = hostname,
            onValueChange = { hostname = it },
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            textStyle = TextStyle(color = Color(0xFF101010), fontSize = 14.sp),
            singleLine = true
        )
        // 取消 only hides the sheet, discarding any edits. 保存 sends client.id and the edited
        // hostname to bindEdit, and the sheet hides only inside bindEdit's callback.
        DialogButtons(
            "取消", { scope.launch { hideBottomSheet() } },
            "保存", {
                bindViewModel.bindEdit(client.id, hostname) {
                    scope.launch { hideBottomSheet() }
                }
            }
        )
    }
}
