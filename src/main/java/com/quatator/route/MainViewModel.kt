/*
 * Holds app-wide Compose state at top level, plus a view model that calls UserRepository endpoints
 * and writes their results into that state. Most methods launch a coroutine, call one endpoint and
 * pass the result to checkResultCS: the first lambda handles failure and the second handles data.
 * Router selection runs from getRouterList through chooseRouterIndex and chooseRouter to
 * getClientList. Starting or stopping acceleration refreshes the client list of the same router
 * afterwards. Router detection and plugin install talk to the gateway directly over HTTP or
 * telnet.
 */
package com.quatator.route

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import com.quatator.nsproxylibrary.NsConfigData
import com.quatator.route.base.ApiResult
import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.mode.AccListData
import com.quatator.route.mode.AccReq
import com.quatator.route.mode.ActivityGetData
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.FwVersionData
import com.quatator.route.mode.GameData
import com.quatator.route.mode.PluginVersionInfo
import com.quatator.route.mode.RouterInfo
import com.quatator.route.mode.RouterListData
import com.quatator.route.mode.WifiData
import com.quatator.route.ui.ChooseGameListData
import com.quatator.route.ui.InstallPluginRouterName
import com.quatator.route.ui.allGameList
import com.quatator.route.ui.chooseGameClientList
import com.quatator.route.ui.chooseNsGame
import com.quatator.route.ui.chooseRouter
import com.quatator.route.ui.chooseServerGameSelectedServer
import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.ui.gateway
import com.quatator.route.ui.nsGameList
import com.quatator.route.ui.startAccBtnState
import com.quatator.route.util.RouterInfoResult
import com.quatator.route.util.SshResult
import com.quatator.route.util.UserInfo
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.getPinyinInitials
import com.quatator.route.util.logD
import com.quatator.route.util.refreshRouterInfoOnAvailable
import com.quatator.route.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.net.telnet.TelnetClient
import java.net.URLEncoder
import java.util.Locale

val accListData = mutableStateOf(emptyList<AccListData>())

// 是否登录到局域网
val wifiName = mutableStateOf("")

//网络状态-token
var allReady = mutableStateOf(false)

//首页路由index
private val chooseRouterIndexState = mutableStateOf(0)
/**
 * Wraps a Compose state so composables that read it recompose on change, while callers still use a
 * plain Int index into routerList.
 */
var chooseRouterIndex: Int
    get() = chooseRouterIndexState.value
    set(value) {
        chooseRouterIndexState.value = value
    }

/*
    app强更标签
 */
var showForceUpdate = true

/**
 * getRouterList sets this to true after it first selects the connected router, so later refreshes
 * keep whatever index the user chose.
 */
var setIndexOnce = false

// 最新固件版本（wifi/version），供判断路由器固件是否可升级
val lastFwVersion = mutableStateOf<FwVersionData?>(null)

// 各型号插件的最新版本（router_plugin_version）
val lastPluginsVersion = mutableStateOf<Map<String, PluginVersionInfo>>(emptyMap())

// 首页广告弹窗（activity 接口）
val mainAdData = mutableStateOf<ActivityGetData.Data?>(null)
val showMainAdDialog = mutableStateOf(false)

// 绑定状态查询的最多重试次数
const val MAX_RETRIES = 10

/**
 * Opt-in is needed because the ModalBottomSheetState constructor belongs to the experimental
 * material API.
 */
@OptIn(ExperimentalMaterialApi::class)
class MainViewModel : BaseGameViewModel() {

    val userRepository = UserRepository()

    //首页 标题tab：1 用硬件加速，2 用手机加速
    var selectedTitleIndex by mutableStateOf(1)

    //手机加速页：1 游戏卡片，2 加速中，3 详情
    val nsPage = mutableStateOf(1)

    /**
     * Built directly from the app context's density rather than remembered in a composable, so the
     * sheet state lives as long as the view model and starts hidden.
     */
    val sheetState = ModalBottomSheetState(ModalBottomSheetValue.Hidden, Density(App.CONTEXT))

    //已绑定路由列表
    val routerList = mutableStateOf<List<RouterListData>>(emptyList())

    //当前路由器下的设备
    val clientList = mutableStateOf<List<ClientData>>(emptyList())
    /**
     * Reassigned on every getClientList call that finds a router MAC, so it always refers to the
     * latest refresh job.
     */
    var getAllClientDataDelayedJob: Job? = null
    var isInitialLoadFinished = false
    var lastUsedMacAddress = ""

    //游戏列表
    val gameList = mutableStateOf<List<GameData>>(emptyList())
    val gameListWithTitle = mutableStateListOf<Pair<String, List<GameData>>>()

    //ns 游戏模式：1 只支持热点
    val gameMode = mutableStateOf<Number>(1)

    //连接页
    val isWifiConnected = mutableStateOf(false)
    /**
     * Refers to the same shared state object that downloadPlugin reads to choose the plugin to
     * download.
     */
    val routeName = InstallPluginRouterName
    val pluginDownloadSuccess = mutableStateOf(false)
    val showJinBPasswordDialog = mutableStateOf(false)
    val showUpgradeToBusinessDialog = mutableStateOf(false)
    /**
     * Run by verifyJinBPassword only after the gateway answers with pass == true, and only after
     * the dialog is hidden.
     */
    var onJinBVerifiedAction: (() -> Unit)? = null

    //绑定状态查询失败次数
    var errTime = 0

    //插件安装
    val _sshOperationStatus = MutableStateFlow("")
    val _sshOutputLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * Set to true synchronously in downloadPlugin before its coroutine starts.
     */
    val _isDownloadingPlugin = MutableStateFlow(false)

    private var heartBeatJob: Job? = null

    /**
     * Cancels any earlier loop first, so repeated calls never leave two heartbeats running. The
     * loop waits 30 s between rounds whether or not the user is logged in, emits only while logged
     * in, and ends only when its job is cancelled.
     */
    fun startHeartBeat() {
        heartBeatJob?.cancel()
        heartBeatJob = launch {
            flow {
                while (true) {
                    if (MainActivity.isLogin.value) emit(userRepository.getHeartBeat())
                    delay(30_000)
                }
            }.collect(HeartBeatCollector(this@MainViewModel))
        }
    }

    /**
     * Null entries are dropped before handleNotify sees the list; a failed request is only logged.
     */
    fun getNotify() = launch {
        userRepository.getNotify().checkResultCS({ logD("getNotify : $it") }, { handleNotify(it?.filterNotNull()) })
    }

    /**
     * A failed request is passed as text to checkUpdateTask, and isNewest is handed to
     * UpdateCheckHandler.
     */
    fun checkUpdate(isNewest: (() -> Unit)? = null) = launch {
        userRepository.updateV2().checkResultCS({ checkUpdateTask(it.toString()) }, { UpdateCheckHandler(isNewest).handle(it) })
    }

    fun getOpenDialog() = launch {
        userRepository.activityGet().checkResultCS({ logD("activityGet : $it") }, {
            // 每 24 小时弹一次，多个活动依次轮流展示
            val list = it?.list.orEmpty()
            // 24*60*60*1000 = 86,400,000 ms, so at most one popup per day. With 3 activities and
            // mainAdShowTime = 4, list[1] is shown, the counter becomes 5, and the next day shows
            // list[2].
            if (list.isNotEmpty() && System.currentTimeMillis() - UserInfo.lastMainAdTime >= 24 * 60 * 60 * 1000L) {
                mainAdData.value = list[UserInfo.mainAdShowTime % list.size]
                UserInfo.mainAdShowTime = UserInfo.mainAdShowTime + 1
                UserInfo.lastMainAdTime = System.currentTimeMillis()
                showMainAdDialog.value = true
            }
        })
    }

    /**
     * The two requests run one after the other in the same coroutine. The plugin version request
     * is made whether or not the firmware request succeeded.
     */
    fun getLastVersion() = launch {
        userRepository.getFwVersion().checkResultCS({ logD("getFwVersion : $it") }, { lastFwVersion.value = it })
        userRepository.getPluginsVersion().checkResultCS({ logD("getPluginsVersion : $it") }, {
            // A null map is stored as empty, so readers never see null.
            lastPluginsVersion.value = it ?: emptyMap()
        })
    }

    fun getConfig() = launch {
        userRepository.getAppStartConfig().checkResultCS({ logD("getAppStartConfig : $it") }, {
            MainActivity.showJinIcon.value = it.showJinIcon
            MainActivity.showFreeTimeText.value = it.showFreeTimeText
            MainActivity.freeTimeText.value = it.freeTimeText
        })
    }

    /**
     * 账号下没有路由器时回调 success，有则回调 have
     */
    fun isHaveJinRouter(success: () -> Unit, have: () -> Unit) = launch {
        // On failure neither callback runs; the error is only logged.
        userRepository.getRouterList().checkResultCS({ logD("getRouterList : $it") }, {
            if (it.isNullOrEmpty()) success() else have()
        })
    }

    fun getRouterList() = launch {
        userRepository.getRouterList().checkResultCS({ logD("getRouterList : $it") }, { list ->
            routerList.value = list ?: emptyList()
            //绑定新路由后选中当前连接的路由器一次
            if (!setIndexOnce) {
                // Normalises a MAC such as "aa:bb:cc:dd:ee:ff" to "AA-BB-CC-DD-EE-FF", the same
                // form executeBindRoute sends when binding.
                val connectedMac = connectionRouterInfo.value?.mac?.uppercase(Locale.ROOT)?.replace(":", "-")
                // indexOfFirst gives -1 when the connected router is not in the list, and
                // coerceAtLeast turns that into 0, selecting the first router.
                chooseRouterIndex = routerList.value.indexOfFirst { it.route_mac == connectedMac }.coerceAtLeast(0)
                setIndexOnce = true
            }
            // Keeps the index in range after the list shrinks. For example, an index of 2 with
            // only 2 routers left goes back to 0; with an empty list getOrNull then sets
            // chooseRouter to null.
            if (chooseRouterIndex >= routerList.value.size) chooseRouterIndex = 0
            chooseRouter.value = routerList.value.getOrNull(chooseRouterIndex)
            // Uses the default argument, so it loads clients of the router at the just-validated
            // index.
            getClientList()
        })
    }

    fun getRouterInfo() = launch { refreshRouterInfoOnAvailable() }

    /**
     * The default argument is evaluated at each call, not at construction. Without a router or MAC
     * the method returns and launches nothing.
     */
    fun getClientList(data: RouterListData? = routerList.value.getOrNull(chooseRouterIndex)) {
        val mac = data?.route_mac ?: return
        getAllClientDataDelayedJob = launch { refreshClientList(this@MainViewModel, mac) }
    }

    /**
     * have(true) is passed when the router's acceleration list is non-empty; a failed request goes
     * to isRouterHaveAccingGameHandler instead.
     */
    fun isRouterHaveAccingGame(mac: String, have: (Boolean) -> Unit) = launch {
        userRepository.getRouterAccList(mac).checkResultCS({ isRouterHaveAccingGameHandler(have, it.toString()) }, {
            have(!it.isNullOrEmpty())
        })
    }

    fun getGameList(os: String) = launch { loadGameList(os) }

    /**
     * Fetches the six platforms one after another; Switch uses the NS endpoint. Failed or null
     * results are skipped, and pairs are appended without clearing, so each call adds another
     * entry per platform that succeeds.
     */
    fun preGetGameList() = launch {
        listOf("android", "ios", "switch", "ps", "xbox", "windows").forEach { os ->
            val result = if (os == "switch") userRepository.getNsGameList() else userRepository.getGameList(os)
            if (result is ApiResult.Success && result.data != null) allGameList.add(os to result.data)
        }
    }

    fun getNsGameList() = launch {
        userRepository.getNsGameList().checkResultCS({ logD("getNsGameList : $it") }, { list ->
            list ?: return@checkResultCS
            // Pinyin initials must be filled in before sorting and grouping, because both use
            // them.
            list.forEach { it.pinyin = getPinyinInitials(it.game_name) }
            nsGameList.clear()
            // The group key is the lowercased first initial; an empty pinyin gives a null char,
            // whose toString() makes the key "null".
            list.sortedWith(NsGameListSort).groupBy { it.pinyin.lowercase().firstOrNull().toString() }
                .forEach { (letter, games) -> nsGameList.add(letter to games) }
            // Only fills an empty selection: it prefers the saved game id, falls back to the first
            // game, and gives null for an empty list.
            if (chooseNsGame.value == null) chooseNsGame.value = list.firstOrNull { it.game_id == UserInfo.chooseNsGameId } ?: list.firstOrNull()
        })
    }

    fun getGameMode(gameId: String) = launch {
        userRepository.getNsAccMode(gameId).checkResultCS({ logD("getNsAccMode : $it") }, {
            // Mode "正式" maps to 2 and any other value to 1; a null result leaves the mode
            // unchanged.
            it?.let { gameMode.value = if (it.mode == "正式") 2 else 1 }
        })
    }

    /**
     * The first launch argument handles exceptions: it logs them and reports onFailed(true).
     */
    fun getNsAccConfig(
        game: GameData,
        serverId: String,
        selectedOption: String,
        onFailed: (Boolean) -> Unit,
        onConfig: (NsConfigData) -> Unit
    ) = launch({ logD("getNsAccConfig : ${it.message}"); onFailed(true) }) {
        loadNsAccConfig(serverId, game, onFailed, this@MainViewModel, selectedOption, onConfig)
    }

    fun getGameDetail(os: String, gameId: Int, mac: String) = launch {
        userRepository.getGameDetail(os, gameId).checkResultCS({ logD("getGameDetail : $it") }, {
            it?.let { chooseGameClientList.add(ChooseGameListData(mac, it)) }
        })
    }

    fun accelerate(chooseGame: ChooseGameListData, isNew: Boolean) = launch {
        // Without a selected router nothing is sent, and startAccBtnState is left as it was.
        val router = routerList.value.getOrNull(chooseRouterIndex) ?: return@launch
        val req = AccReq(
            client = chooseGame.mac,
            channel = App.channel,
            game_id = chooseGame.game?.game_id.toString(),
            area_id = chooseServerGameSelectedServer.value.toString()
        )
        // isNew picks "start" for a fresh acceleration and "switch" for changing one. Both
        // outcomes reset startAccBtnState, and success reloads that router's clients.
        userRepository.remoteAcc(router.route_mac, if (isNew) "start" else "switch", req).checkResultCS({
            it?.let { toast(it) }
            startAccBtnState.value = false
        }, {
            startAccBtnState.value = false
            getClientList(router)
        })
    }

    fun remoteStopAcc(accData: AccListData) = launch {
        val router = routerList.value.getOrNull(chooseRouterIndex) ?: return@launch
        // Failure shows the server message as a toast; success reloads the selected router's
        // clients.
        userRepository.remoteStopAcc(router.route_mac, id = accData.ID).checkResultCS({ it?.let { toast(it) } }, {
            getClientList(router)
        })
    }

    fun getRouteAccInfo(mac: String) = launch {
        userRepository.getRouteAccInfo(mac).checkResultCS({ logD("getRouteAccInfo : $it") }, { logD("getRouteAccInfo : $it") })
    }

    fun getWEBPwd(mac: String, sn: String?, onResult: (String) -> Unit) = launch {
        // A null serial number is sent as an empty string.
        userRepository.getWEBPwd(mac, sn ?: "").checkResultCS({ logD("getWEBPwd : $it") }, { webPwdCallback(onResult, it) })
    }

    fun getWifiPwd(mac: String, sn: String, onFailed: () -> Unit, onSuccess: (WifiData?) -> Unit) = launch {
        userRepository.getWifiPwd(mac, sn).checkResultCS({ onFailed() }, { onSuccess(it) })
    }

    /**
     * mac 为空时先向网关查询路由器，再查绑定状态；delay 为查询失败后的重试间隔，0 不重试
     */
    fun getBindState(mac: String? = null, delay: Long = 0, goBindAction: () -> Unit) = launch {
        // A null mac is passed on as an empty string, the case where the gateway is queried for
        // the router first.
        bindStateAction(this@MainViewModel, mac ?: "", delay, goBindAction)
    }

    fun bindRouter(
        time: Long = 0,
        showDialog: Boolean = true,
        isQuickSetup: Boolean = false,
        password: String = "",
        onFailed: () -> Unit = {},
        setBindResult: (Boolean) -> Unit
    ) = launch {
        bindRouterTask(time, this@MainViewModel, onFailed, showDialog, password, isQuickSetup, setBindResult)
    }

    fun bindRouterByMac(time: Long, mac: String, sn: String, onFailure: (String) -> Unit, bindResult: (Boolean) -> Unit) = launch {
        bindRouterByMacTask(time, mac, sn, this@MainViewModel, onFailure, bindResult)
    }

    fun executeBindRoute(info: RouterInfo, isQuickSetup: Boolean, onFailed: () -> Unit, setBindResult: (Boolean) -> Unit) = launch {
        // The "jin" check is a case-sensitive substring match on the model.
        val isJin = info.model.contains("jin")
        // The MAC is normalised to uppercase with dashes, matching the route_mac format used in
        // getRouterList.
        userRepository.bindRoute(info.mac.uppercase(Locale.ROOT).replace(":", "-"), info.sn).checkResultCS(
            { BindRouteErrorHandler(onFailed, isJin).handle(it) },
            { if (isQuickSetup) BindRouteResultHandler(setBindResult).handle() else reportBindRoute(isJin, setBindResult) }
        )
    }

    fun verifyJinBPassword(password: String) = launch {
        // The password is URL-encoded so characters such as & or spaces cannot break the query;
        // "a&b" is sent as "a%26b".
        userRepository.verifyPass("http://$gateway:5566/verify?password=${URLEncoder.encode(password, "UTF-8")}")
            .checkResultCS({ it?.let { toast(it) } }, {
                if (it?.pass == true) {
                    showJinBPasswordDialog.value = false
                    onJinBVerifiedAction?.invoke()
                } else {
                    // A pass value that is false or null keeps the dialog open and shows the
                    // wrong-password toast.
                    toast("管理员密码错误")
                }
            })
    }

    /**
     * 网关 5566 端口能返回路由信息即为已装插件/烬路由器
     */
    fun isJinRouter(onSuccess: (String) -> Unit, onFailed: () -> Unit) = launch({ notJinRouterHandler(onFailed, it) }) {
        // A failed request or an empty body is turned into a thrown exception at the else branch,
        // so every negative case reaches notJinRouterHandler through launch's error handler.
        val result = userRepository.getRouterInfo("http://$gateway:5566/device")
        if (result is ApiResult.Success && result.data != null) {
            connectionRouterInfo.value = result.data
            onSuccess(result.data.model)
        } else {
            throw (result as? ApiResult.Error)?.exception ?: IllegalStateException("no router info")
        }
    }

    /**
     * 按 tag2router 的标签在路由器管理页中识别型号
     */
    fun isRouterSupport(onFailed: () -> Unit, onSupport: (String) -> Unit) = launch({ onFailed() }) {
        // Exceptions such as network errors reach the launch handler and call onFailed, just as an
        // Error result does.
        when (val info = findSupportRouter()) {
            is RouterInfoResult.Success -> onSupport(info.model)
            is RouterInfoResult.Error -> { logD(info.message); onFailed() }
        }
    }

    /**
     * Loads the supported-router list, downloads the gateway's root page, and takes the first tag
     * that appears in the page, ignoring case. It returns an unsupported error when no tag matches
     * or the matched tag has no mapped model.
     */
    private suspend fun findSupportRouter(): RouterInfoResult {
        val support = userRepository.getSupportRouterList()
        if (support !is ApiResult.Success || support.data == null) return RouterInfoResult.Error("获取支持的路由器列表失败")
        val page = withContext(Dispatchers.IO) {
            // The blocking execute runs on the IO dispatcher. use closes the response, and a
            // missing body becomes "", which matches no tag.
            OkHttpClient().newCall(Request.Builder().url("http://$gateway/").build()).execute().use { it.body?.string() ?: "" }
        }
        val tag = support.data.tags.firstOrNull { page.contains(it, ignoreCase = true) }
        val model = support.data.routers[tag] ?: return RouterInfoResult.Error("当前路由器型号不支持")
        return RouterInfoResult.Success(model, page)
    }

    fun downloadPlugin(account: String, password: String, onFailed: () -> Unit, onSuccess: () -> Unit) {
        _isDownloadingPlugin.value = true
        // Both a thrown exception and an API failure are routed to PluginDownloadFailureHandler;
        // success hands the download data to PluginDownloadResultHandler.
        launch({ PluginDownloadFailureHandler(onFailed).handle(it.message.toString()) }) {
            userRepository.getPluginDownload(InstallPluginRouterName.value).checkResultCS(
                { PluginDownloadFailureHandler(onFailed).handle(it.toString()) },
                { PluginDownloadResultHandler(this@MainViewModel, account, password, onFailed, onSuccess).handle(it) }
            )
        }
    }

    suspend fun downloadAndExecutePluginViaSsh(
        gateway: String, scriptUrl: String, routerName: String, account: String, password: String,
        onFailed: () -> Unit, onSuccess: () -> Unit
    ) = SshPluginExecutor(scriptUrl, routerName, gateway, account, password, this, onSuccess, onFailed).execute()

    /**
     * 通过 telnet 登录路由器，下载并执行插件安装脚本
     */
    suspend fun connectToTelnetServer(
        gateway: String, scriptUrl: String, routerName: String, account: String, password: String,
        onFailed: () -> Unit, onSuccess: () -> Unit
    ) = SshPluginExecutor(scriptUrl, routerName, gateway, account, password, this, onSuccess, onFailed).execute("telnet") { command ->
        try {
            // Runs one command through a telnet login on port 23 and returns its output lines. Any
            // exception, including timeouts and a failed login, becomes SshResult.Error.
            withContext(Dispatchers.IO) {
                val telnet = TelnetClient()
                telnet.connectTimeout = 8000
                telnet.connect(gateway, 23)
                try {
                    // The read timeout is set after connecting, so a stalled prompt fails after 20
                    // s instead of blocking forever.
                    telnet.soTimeout = 20000
                    val reader = telnet.inputStream.bufferedReader(Charsets.UTF_8)
                    val writer = telnet.outputStream.writer(Charsets.UTF_8)
                    val send = { line: String -> writer.write(line + "\r\n"); writer.flush() }
                    // Matching "assword:" covers both "Password:" and "password:" prompts.
                    reader.readUntil("login:")
                    send(account)
                    reader.readUntil("assword:")
                    send(password)
                    // Stops at a shell prompt or at a login-failure marker. Only output ending in
                    // # or $ counts as a logged-in shell.
                    val prompt = reader.readUntil("#", "$", "login:", "incorrect")
                    if (!prompt.trimEnd().endsWith("#") && !prompt.trimEnd().endsWith("$")) throw IllegalStateException("telnet 登录失败")
                    // Adding "; exit" makes the shell close the session, so readLines reaches end
                    // of stream instead of waiting for the timeout.
                    send("$command; exit")
                    SshResult.Success(reader.readLines())
                } finally {
                    // Disconnects in finally, so the socket is released on failure as well.
                    telnet.disconnect()
                }
            }
        } catch (e: Exception) {
            SshResult.Error("telnet 执行失败: ${e.message}", e)
        }
    }

    /**
     * Reads one character at a time until the buffer contains any mark. It returns everything
     * read, mark included, and at end of stream returns the partial text without error.
     */
    private fun java.io.Reader.readUntil(vararg marks: String): String {
        val sb = StringBuilder()
        while (marks.none { sb.contains(it) }) {
            val c = read()
            if (c == -1) break
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    /**
     * getRouterList only launches its own coroutine, so onSuccess runs before the refreshed list
     * arrives.
     */
    fun unbindRoute(id: Int, onSuccess: () -> Unit) = launch {
        userRepository.unbindRoute(id).checkResultCS({ it?.let { toast(it) } }, {
            getRouterList()
            onSuccess()
        })
    }

    fun updatePlugin(mac: String) = launch {
        // Success only shows a toast; no router state is refreshed.
        userRepository.updatePlugin(mac).checkResultCS({ it?.let { toast(it) } }, { toast("固件升级中，请稍后") })
    }
}
