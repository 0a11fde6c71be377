/*
 * Keeps the user's account, membership, ad-rotation, real-name and prompt values as properties of
 * one singleton, each read and written through a Preference delegate under a fixed key string, so
 * some names differ from their keys (userId uses "uuid", lastGongGaoTime uses "24_hour_later").
 * The object also holds the agreement page URLs and an enum of acceleration time states. Four
 * top-level Compose states copy chosen values from the object once, when first initialized; later
 * writes to either side do not reach the other, so both need setting to stay in step.
 */
package com.quatator.route.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each property delegates get and set to Preference with a key string and a default value. The
 * property name is never passed, so only the key string ties a property to its stored value. The
 * default also sets the property's type when no type is written out.
 */
object UserInfo {
    // 是否已经登录
    var isLogin by Preference("is_login", false)

    // 用户的token
    var token by Preference("token", "")

    // 用户的手机号码
    var phone by Preference("phone", "")

    // 已经保存了pdf的C端的id
    var savedPdfClientIds: Set<String> by Preference(
        "savedPdfClientIds",
        emptySet()
    )

    // 用户头像
    var userPic by Preference("user_pic", "")

    // 用户昵称
    var userNick by Preference("user_nick", "")

    // 用户状态
    var userStatus by Preference("user_status", 0)

    // 用户的id
    var userId by Preference("uuid", "")

    // 加速模式
    var accMode by Preference("acc_mode", 0)

    // 不显示切换服务器提示
    var noTipChangeServer by Preference("noTipChangeServer", false)

    // 开始时间
    var nowStartTime: Long by Preference("start_time", 0L)

    // PC端时长
    var pcTime: Int by Preference("pc_time", 0)

    // 手机端时长
    var phoneTime: Long by Preference("phone_time", 0L)

    // 设备数量限制
    var device_limit: Int by Preference("device_limit", 0)

    // 兑换币
    var exchange_coin: Int by Preference("exchange_coin", 0)

    // 是否是会员
    var isVip by Preference("is_vip", false)

    // 是否是企业版
    var isBusiness by Preference("isBusiness", false)

    //是否是超级会员
    var isSVip by Preference("is_svip", false)

    // 是否显示新客户端提示
    var hasNewClientDialogTips by Preference("hasNewClientDialogTips", true)

    // 上一次显示主要广告的时间
    var lastMainAdTime by Preference("lastMainAdTime", 0L)

    // 主要广告当前显示到第几个
    var mainAdShowTime by Preference("mainAdShowTime", 0)

    // 选择的游戏id
    var chooseNsGameId: Int by Preference("chooseNsGameId", 0)

    //首页广告类型关闭
    var mainAdShowTypeClose by Preference("mainAdShowTypeClose", false)

    //首页广告类型点击
    var mainAdShowTypeClick by Preference("mainAdShowTypeClick", false)

    // app的版本号
    var version by Preference("version", -1)

    // 是否开启个性化
    var gexinghua by Preference("gexinghua", true)

    // 已连接节点的IP
    var nodeIp by Preference("host_ip", "")

    // 实名中
    var userRealNameAuth by Preference("useNameAuth", false)

    // 是否国区实名
    var isNationalRealName by Preference("isNationalRealName", false)

    // 实名提示显示天数
    var realNameShowDay by Preference("realNameShowDay", 0)

    // 是否海外实名
    var isForeignRealName by Preference("isForeignRealName", false)

    // 充值是否需要实名
    var isChargeNeedRealName by Preference("isChargeNeedRealName", false)

    // 实名相关的加速次数
    var speedNumRealName by Preference("speedNumRealName", 0)

    // 本地记录的实名相关加速次数
    var speedNumRealNameLocal by Preference("speedNumRealNameLocal", 0)

    // 上一次显示实名弹框的时间
    var lastShowRealNameDialogTime: Long by Preference("lastShowRealNameDialogTime", 0L)

    /**
     * Its key matches the property name, but only the key string ties it to the stored value:
     * renaming the property is harmless, while changing the key leaves the old value unread.
     */
    var hasUpdateLocalGame: Boolean by Preference("hasUpdateLocalGame", false)

    var showGoOutWebTipsNoMore: Boolean by Preference("showGoOutWebTipsNoMore", false)

    var hasFeedbackMsg: Boolean by Preference("hasFeedbackMsg", false)

    //首页稍后实名按钮选择
    var realNameAuthLater: Boolean by Preference("nameAuthLater", false)

    var visitCtrlFileUrl: String by Preference("visitCtrlFileUrl", "")

    // 是否首次打开应用
    var isFirstOpen: Boolean by Preference("is_first_open", true)

    // 是否已经弹出过推荐加速游戏的弹框
    var hasShowAccTips: Boolean by Preference("has_show_acc_tips", false)

    // 是否不再弹出加速游戏提示
    var doNotShowAccTips: Boolean by Preference("donot_show_acc_tips", false)

    // 是否立即开始连接
    var startGameImmediately: Boolean by Preference("startGameImmediately", false)

    // 上次更新支持可加速游戏列表的时间
    var lastUpdateSupportListTime by Preference("last_support_acc_list", 0L)

    // 测速结果IP GAME
    var testSpeedString by Preference("testSpeedStr", "")

    // 域名对应的IP
    var ipAndDomain by Preference("ipAndDomain", "")

    // 上一次公告时间
    var lastGongGaoTime by Preference("24_hour_later", 0L)

    // 公告显示到第几个
    var gonggaoShowTime by Preference("gonggao_show_time", 0)

    // 是否请求安装权限
    var firstTimeReqInstall by Preference("firstTimeReqInstallPermission", true)

    // 上一次广告时间
    var lastSplashTime by Preference("SPLASH_IS_24_HOUR_LATER", 0L)

    // 启动广告显示到第几个
    var splashShowTime by Preference("SPLASH_ONE_DAY_SHOW_TIME", 0)

    //更新界面
    var updateRed1PointShow by Preference("updateRed1PointShow", false)
    /**
     * Each numbered red-point flag has its own key, so setting or clearing one leaves the other
     * two and updateRedHasUse unchanged.
     */
    var updateRed2PointShow by Preference("updateRed2PointShow", false)
    var updateRed3PointShow by Preference("updateRed3PointShow", false)
    var updateRedHasUse by Preference("updateRedHasUse", false)

    // 上一次更新的版本
    var lastApiUpdateVersion by Preference("lastApiUpdateVersion", 0)

    /**
     * These are const val, so their text is inlined into each calling class at compile time;
     * changing a URL needs those callers rebuilt as well.
     */
    const val URL_SERVICE_AGREEMENT =
        "https://www.app-docs.example/html/service-agreement.html"                   //用户服务协议
    const val URL_PRIVACY_AGREEMENT =
        "https://www.app-docs.example/html/privacy-agreement.html"                   //隐私政策
    const val URL_WIFI_AGREEMENT =
        "https://www.app-docs.example/html/wifi-agreement.html"                      //Wifi使用协议
    const val URL_DISCONNECT_AGREEMENT =
        "https://www.app-docs.example/html/disconnect-agreement.html"                //VPN断开声明
    const val URL_HOTSPOT_AGREEMENT =
        "https://www.app-docs.example/html/hotspot-agreement.html"                   //热点使用协议

    /**
     * Each status carries its own type number instead of relying on ordinal: MOBILE has ordinal 0
     * but type 1, so code mapping a stored or received number back to a status must match on type.
     */
    enum class AccTimeStatus(val type: Int) {
        MOBILE(1),
        PC(2),
        STOP(3),
    }
}

/**
 * Snapshot of UserInfo.isVip taken when this file's top-level values are first initialized;
 * assigning UserInfo.isVip later leaves this state unchanged, and assigning this state does not
 * write the stored value.
 */
val isVip: MutableState<Boolean> = mutableStateOf(UserInfo.isVip)

/**
 * Same one-time copy as isVip, taken from the isBusiness flag; composables reading it see only
 * changes made to this state object.
 */
val isBusiness: MutableState<Boolean> = mutableStateOf(UserInfo.isBusiness)

/**
 * Copied once from device_limit, whose snake_case name differs from this state's name; an update
 * must go to both.
 */
val deviceLimit: MutableState<Int> = mutableStateOf(UserInfo.device_limit)

/**
 * Copied once from exchange_coin, so a coin change stored through UserInfo needs this state set
 * too for observers to see it.
 */
val exchangeCoin: MutableState<Int> = mutableStateOf(UserInfo.exchange_coin)
