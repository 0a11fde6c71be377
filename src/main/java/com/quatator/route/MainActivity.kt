/*
 * Hosts the app's single activity and its Compose UI: the activity sets up edge-to-edge drawing
 * and a result launcher, then hands the screen to MainAppContent, while NavInit builds the bottom
 * sheet, the route graph and a dialog layer over it. The companion object holds global Compose
 * state and static references (the activity, the launcher, the nav controller) that other screens
 * read and that onDestroy clears. External links arrive in onNewIntent and are routed through
 * appNavController, either by deep link or by route name. NavInit needs a NavHostController
 * provided through LocalNavController above it, and its back handler turns back presses into pops
 * or a double-press exit.
 */
package com.quatator.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import com.quatator.route.util.logD
import com.quatator.route.util.UserInfo
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.quatator.route.mode.LoginResultData
import com.quatator.route.ui.BottomSheetType
import com.quatator.route.ui.QRCodePopup
import com.quatator.route.ui.HasBindTipsDialog
import com.quatator.route.ui.UnbindTipsDialog
import com.quatator.route.ui.vipTipsDialog
import com.quatator.route.ui.mainAdDialog
import com.quatator.route.ui.InstallDialog
import com.quatator.route.ui.BindSuccessTipsDialog
import com.quatator.route.ui.NoBindTipsDialog
import com.quatator.route.ui.updateDialog
import com.quatator.route.ui.updateGujianDialog
import com.quatator.route.ui.UpdatingDialog
import com.quatator.route.ui.logOutTipsDialog
import com.quatator.route.ui.agreeTipsDialog
import com.quatator.route.ui.FindNewDeviceTips
import com.quatator.route.ui.bs
import com.quatator.route.ui.bottomSheetType
import com.quatator.route.ui.bsShow
import com.quatator.route.util.toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Everything it shares with the rest of the app lives in the companion object. Any instance,
 * including one started by the restart in onCreate, can overwrite those shared fields.
 */
class MainActivity : ComponentActivity() {

    companion object {
        // 使用 Compose State 来驱动 UI 更新
        val vipTime: MutableState<Long> = androidx.compose.runtime.mutableStateOf(0L)
        /**
         * The initializer reads UserInfo.isLogin once, when the companion is first touched. Later
         * changes there only show up in the UI if someone assigns this state's value.
         */
        val isLogin: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(
            UserInfo.isLogin
        )
        val vipExpireTime: MutableState<String> = androidx.compose.runtime.mutableStateOf("")
        /**
         * Composables recompose when the value of this state is set. Replacing the whole
         * MutableState through this var notifies no reader, and readers still holding the old
         * object keep showing its value.
         */
        var showFreeTimeText: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(true)
        var showJinIcon: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)

        /**
         * Null until init runs in onCreate, and null again after this instance's onDestroy. The
         * registered callback is empty, so nothing is done with the result of anything launched
         * through it.
         */
        var reqVpnService: ActivityResultLauncher<Intent>? = null
        /**
         * A static reference to the live activity, used by the back handler in NavInit to finish
         * it. Both the init block and onCreate assign it, and onDestroy clears it only if it still
         * points at the instance being destroyed.
         */
        var mainActivity: ComponentActivity? = null
        /**
         * Read by onNewIntent and by NavInit's back handler, which skip navigating and popping
         * while it is null. onDestroy clears it together with mainActivity.
         */
        var appNavController: NavController? = null

        var freeTimeText: MutableState<String> = androidx.compose.runtime.mutableStateOf("")
    }

    init {
        // Runs during construction, before onCreate. An instance that is just starting therefore
        // takes over the field before an older instance's onDestroy checks it.
        mainActivity = this
    }

    // 处理外联跳转
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logD("onNewIntent")
        val uri: Uri? = intent.data
        // An intent with no data carries no link, so it is ignored and the current page stays.
        if (uri != null) {
            logD("uri.pat : ${uri.path}")
            if (!uri.path.isNullOrEmpty()) {
                // 声明了外链的页面（quatator://router/home → main）按外链打开，其余按路由名打开
                // 图中没有的路由名不跳转
                appNavController?.run {
                    try {
                        if (graph.hasDeepLink(uri)) navigate(uri) else navigate(uri.path!!.replaceFirst("/", ""))
                    } catch (e: IllegalArgumentException) {
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // No return follows the restart. This instance still runs the rest of onCreate and sets
        // its content. The CLEAR_TASK flag then clears the task that holds it.
        if (savedInstanceState != null) {
            // 从保存的状态重建时，在新任务中重新启动本页面
            val restartIntent = Intent(this, MainActivity::class.java)
            restartIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // startActivity does not construct the new instance right away. The new instance's
            // init therefore assigns mainActivity later than the assignment at the end of this
            // method.
            startActivity(restartIntent)
        }

        // Together with enableEdgeToEdge, this lets the Compose content draw behind the system
        // bars. Insets then have to be applied inside the composition.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置 Compose UI
        setContent {
            MainAppContent()
        }
        // Set again after the restart intent has been sent. When a restart happens, the new
        // instance's init later replaces this value.
        mainActivity = this
        // registerForActivityResult must be called before the activity reaches STARTED. It is
        // called from onCreate for that reason, and moving it later would throw.
        init()
    }

    private fun init() {
        reqVpnService =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 新的页面已接管时不清空
        if (mainActivity === this) {
            mainActivity = null
            reqVpnService = null
            appNavController = null
        }
    }
}

/**
 * 整个应用的界面：insets → 主题 → NavController → NavInit
 */
@Composable
fun MainAppContent() {
    // Every Compose screen of the activity starts from this single call.
    MainActivitySlots.insetsContent()
}

/**
 * Global Compose state, so every composable that reads it recomposes when a new value is set. Null
 * means no user info has been stored yet.
 */
var heartBeatResult by mutableStateOf<LoginResultData.UserInfo?>(null)

/**
 * Time of the last back press on the main route that showed the exit toast. Starting at 0 makes
 * the first press always more than 2000 ms after it, so the first press never exits.
 */
private var mFirstTime = 0L

/**
 * The default throws, so a NavHostController must be provided above NavInit. Being static, a new
 * value recomposes everything below the provider rather than only its readers.
 */
val LocalNavController = staticCompositionLocalOf<NavHostController> {
    // Thrown as an IllegalStateException the first time LocalNavController.current is read without
    // a provider. NavInit reads it first thing.
    error("No NavController  provided!")
}

/**
 * Slides in from the right by the full container width, since the initial offset is the width
 * itself, over 300 ms.
 */
val enterTransition: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition?) =
    {
        slideInHorizontally(
            animationSpec = tween(300, easing = LinearOutSlowInEasing),
            initialOffsetX = { it }
        )
    }

/**
 * Used only as the pop exit. It slides the leaving page toward the end edge over 500 ms, longer
 * than the 300 ms enter.
 */
fun AnimatedContentTransitionScope<NavBackStackEntry>.exitTransition(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        animationSpec = tween(500),
    )

/**
 * ModalBottomSheetLayout belongs to the experimental Material API, so this opt-in is needed for
 * the composable to compile.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun NavInit() {
    // The same controller is handed to NavHost. The back handler uses
    // MainActivity.appNavController instead.
    val navController = LocalNavController.current
    // Reading .value here subscribes this composable to the flow, so a new sheet type recomposes
    // the sheet content below.
    val bst = bottomSheetType.collectAsState().value
    // A change in this flag restarts the LaunchedEffect below, which is where the sheet is
    // actually opened or closed.
    val showBs = bsShow.collectAsState().value
    // Runs again only when showBs changes. The currentValue checks keep it from calling show on a
    // sheet already showing or hide on one already hidden.
    LaunchedEffect(showBs) {
        if (showBs) {
            if (bs.currentValue == ModalBottomSheetValue.Hidden) {
                // show and hide suspend while the sheet animates. If showBs flips during the
                // animation, the effect's coroutine is cancelled and restarted with the new key.
                bs.show()
            }
        } else {
            if (bs.currentValue != ModalBottomSheetValue.Hidden) {
                bs.hide()
            }
        }
    }
    // The sheet's content is chosen from bst and its visibility comes from bs. The page content in
    // the content slot sits under the sheet.
    ModalBottomSheetLayout(
        sheetContent = {
            when (bst) {
                // Empty still gives the sheet a one-character text to show. Any other type leaves
                // the sheet with no content.
                BottomSheetType.Empty -> {
                    Text(" ")
                }
                BottomSheetType.CodeEdit -> {
                    QRCodePopup()
                }
                else -> {}
            }
        },
        sheetState = bs,
        sheetShape = RoundedCornerShape(8f, 8f),
        content = {
            Box(modifier = Modifier.fillMaxSize(),contentAlignment = Alignment.TopStart) {
                // Every launch begins on "launch". Route strings here must match the ones passed
                // to navigate elsewhere exactly, including the argument placeholders.
                NavHost(navController = navController,startDestination = "launch"){
                    // This is the only route with a deep link, so it is the only one onNewIntent
                    // reaches through navigate(uri). Every other link goes by route name.
                    composable(
                        route = "main",//主页面
                        deepLinks = listOf(navDeepLink { uriPattern = "quatator://router/home" }),
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        // this is the animation scope the route's transitions run in, and it is
                        // the back stack entry that holds the route's arguments. Both are passed
                        // on to the slot.
                        MainActivitySlots.homeContent(this, it)
                    }
                    // Like every route below, this one repeats main's four transition values. A
                    // route meant to animate differently needs its own values set here.
                    composable(
                        route = "PickColorPage",//设备选择LED颜色的页面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.colorPickerContent(this, it)
                    }
                    // This is the start destination of the NavHost, so it is the first page
                    // composed on every launch.
                    composable("launch",//启动页
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.launchContent(this, it)
                    }
                    composable("ConnectingPage",//连接设备页面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.connectingContent(this, it)
                    }
                    composable("BindDeviceListScreen",//绑定设备，控制设备
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.bindDeviceListContent(this, it)
                    }
                    composable("BindNewDeviceListScreen",//绑定键配device list
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.bindNewDeviceListContent(this, it)
                    }
                    composable("All2DCodePage",//所有二维码收藏工具
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.all2DCodeContent(this, it)
                    }
                    composable("InstallPluginPage",//安装插件
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.installPluginContent(this, it)
                    }
                    composable("AddRouterPage",//填入MAC添加Router卡片的界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.addRouterContent(this, it)
                    }
                    // The url fills a single path segment, so a url containing "/" or "?" must be
                    // encoded by the caller or the route will not match.
                    composable("webView/{url}",//WebView界面
                        arguments = listOf(
                            navArgument("url"){
                                type = NavType.StringType
                            }
                        ),//对应URL
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        // The url argument the page needs comes in the back stack entry passed as
                        // it.
                        MainActivitySlots.webViewContent(this, it)
                    }
                    composable("webViewNoAppbar/{url}",//WebView No Title 界面
                        arguments = listOf(
                            navArgument("url"){
                                type = NavType.StringType
                            }
                        ),
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.webViewNoAppbarContent(this, it)
                    }
                    composable("HardSettingPage",//hardware界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.hardSettingContent(this, it)
                    }
                    // Both os and mac are required path segments. A route missing either one does
                    // not match this destination.
                    composable("ChooseGame/{os}/{mac}",//设备切换游戏
                        arguments = listOf(
                            navArgument("os"){
                                type = NavType.StringType
                            },
                            navArgument("mac"){
                                type = NavType.StringType
                            }
                        ),
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        // The slot receives os and mac through the entry's arguments, typed as
                        // strings by the navArgument declarations above.
                        MainActivitySlots.chooseGameListContent(this, it)
                    }
                    composable("LoginScreen",//登录界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.loginContent(this, it)
                    }
                    composable("MyPage",
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.myContent(this, it)
                    }
                    composable(route = "SettingPage",//设置界面
                        enterTransition = enterTransition,//动画
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }) {
                        MainActivitySlots.settingContent(this, it)
                    }
                    composable(route = "AboutPage",//关于界面
                        enterTransition = enterTransition,//动画
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }) {
                        MainActivitySlots.aboutContent(this, it)
                    }
                    composable("ChangeProductPage",//改变product的界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.changeProductContent(this, it)
                    }
                    composable("ClientListPage",//分享群组清单
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.clientListContent(this, it)
                    }
                    // No arguments are declared here, so os and mac are read as strings by
                    // default.
                    composable("SearchGamePage/{os}/{mac}",//搜索游戏界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        // This route takes the same os and mac as ChooseGame but is a separate
                        // destination. A caller must build "SearchGamePage/…/…" with both values
                        // filled in.
                        MainActivitySlots.searchGameContent(this, it)
                    }
                    composable("ChooseNsGameList",//切换游戏界面里面的滚轮
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.chooseNsGameListContent(this, it)
                    }
                    composable("accountDestroy",//账号注销
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.accountDestroyContent(this, it)
                    }
                    composable("ResetPwdScreen",//密码重置1
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.resetPwdContent(this, it)
                    }
                    composable("ScanPage",//二维码扫码页面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.scanContent(this, it)
                    }
                    composable("ResetPwdScreenPage2",//密码重置2
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.resetPwdContent2(this, it)
                    }
                    composable("ChargePage",//充值页面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.chargeContent(this, it)
                    }
                    composable("BusinessChargePage",//充值页面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.businessChargeContent(this, it)
                    }
                    composable("NsMainPage",//默认切换游戏的界面
                        enterTransition = enterTransition,
                        exitTransition = null,
                        popEnterTransition = null,
                        popExitTransition = { exitTransition() }
                    ) {
                        MainActivitySlots.nsMainContent(this, it)
                    }

                }
                // Composed after the NavHost in the same Box, so any dialog drawn in this layout
                // sits above the current page.
                Dialogs()
            }
        }
    )

    // Enabled on every route, so this handler takes every back press. Off the main route it pops
    // through MainActivity.appNavController rather than the local navController, so nothing pops
    // while that field is null.
    BackHandler(enabled = true, onBack = {
        if(MainActivity.appNavController?.currentBackStackEntry?.destination?.route == "main"){
            "返回键被点击".logD()
            // Wall-clock time, so a change to the system clock between two presses changes the
            // interval that is measured.
            val secondTime = System.currentTimeMillis()
            // Two presses less than 2000 ms apart exit the app. For example, presses at t and
            // t+1500 exit, but a second press at t+2500 shows the toast again and becomes the new
            // first press.
            if (secondTime - mFirstTime > 2000L) {//如果两次按键时间间隔大于2秒，则不退出
                "再按一次退出应用".toast()
                // Only the toast branch records the time. The exit branch has no need to, since
                // the process ends.
                mFirstTime = secondTime//更新firstTime
            }else {
                //两次按键小于2秒时，退出应用
                MainScope().launch {
                    // A new MainScope runs on the main thread. The activity is finished 300 ms
                    // after the second press, and then the process is ended.
                    delay(300)
                    MainActivity.mainActivity?.finish()
                    // Ending the process resets all the companion's state and heartBeatResult. The
                    // next launch therefore starts from their initial values and from the "launch"
                    // route.
                    System.exit(0);
                }
            }
        }else{
            // Pops only one entry. The start destination stays, since the main route exits through
            // the branch above instead.
            MainActivity.appNavController?.popBackStack()
        }
    })
}

/**
 * Every dialog composable here is called on each recomposition, whichever route is showing. The
 * call order is the order they are composed in.
 */
@Composable
fun Dialogs() {
    /**
     * 这里初始化对话框
     */
    HasBindTipsDialog()
    // These calls take no arguments, so each dialog decides for itself, from state it reads,
    // whether it shows anything.
    UnbindTipsDialog()

    vipTipsDialog()//vip充值规则弹窗
    mainAdDialog()//广告弹窗
    InstallDialog()//安装对话框弹窗

    BindSuccessTipsDialog()//绑定成功弹窗

    NoBindTipsDialog()//提示不可以绑定的对话框弹窗

    updateDialog()//更新对话框
    updateGujianDialog()//Gujian Update Dialog
    UpdatingDialog()//version of updating

    logOutTipsDialog()//退出登录的弹窗
    agreeTipsDialog()//同意条款的对话框弹窗
    // This is the last call, so nothing in this layout is composed after the dialogs.
    FindNewDeviceTips()//发现新设备，需要重新整理device List
}
