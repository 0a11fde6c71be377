/*
 * Gathers the string keys under which the app's settings and cached values are stored, as
 * compile-time constants on one object that holds no state. Kotlin copies each const value into
 * every place that uses it, so a changed string takes effect only once those callers are
 * recompiled. Every string here is distinct, so no two settings share an entry, and a new key must
 * keep that true.
 */
package com.tm.jiasuqi.gameboost.user

object PreferenceKey {
    /**
     * The value, not the constant name, is the lookup string, so renaming a constant changes
     * nothing stored, while editing its string points every use at a different entry.
     */
    const val SHOW_EDG_TAB = "showedgtab"
    const val UUID = "uuid" //随机的uuid
    const val DOMAIN_CONFUSE = "domain_confuse" //混淆的域名
    const val DOWN_STREAM = "down_stream" //下行流量
    const val UP_STREAM = "up_stream" //上行流量
    const val VERSION = "version" //上次安装的APP版本号
    /**
     * The string reads acc list while the name reads game list; only the string matters for
     * lookups, so a rename should touch just the constant.
     */
    const val LAST_SUPPORT_GAME_LIST = "last_support_acc_list" //支持的游戏列表json
    const val IS_LOGIN = "is_login" //是否登陆
    const val IS_VIP = "is_vip" //是否是VIP
    const val IS_SVIP = "is_svip" //是否是SVIP
    const val TIMER_MILLS = "timer_mills"
    const val USER_STATUS = "user_status" //用户状态
    const val START_GAME_IMMEDIATELY = "startGameImmediately" //游戏加速立即启动
    const val USER_ACC_MODE = "user_acc_mode" //用户选择的加速模式
    const val PROFILE_ID = "profile_id"
    const val LOCAL_CHANNEL = "local_channel" //本地渠道号
    const val TOKEN = "token" //登陆的token
    const val IS_FIRST_OPEN = "is_first_open" //是否首次打开
    /**
     * This is a separate entry from SPLASH_IS_24_HOUR_LATER below; the two strings differ, so
     * setting one never overwrites the other.
     */
    const val IS_24_HOUR_LATER = "24_hour_later"
    const val PC_TIME = "pc_time"
    const val AC_IP = "ac_ip" //正在加速的IP
    const val USER_NICK = "user_nick" //用户的昵称
    const val AC_GAME_ID = "ac_game_id" //正在加速的游戏ID
    const val AC_IS_CONNECTED = "ac_is_connected" //是否正在加速,判断是否正在加速
    const val PACKAGE_LIST = "packageList"
    const val PHONE = "phone" //手机号码
    const val PHONE_TIME = "phone_time" //获取到手机号码的时间
    const val PUSH_ENABLE = "push_enable" //推送是否禁用
    const val PUSH_SHOW_TIME = "pushEnableShowTime" //推送功能的提示时间
    const val SPLASH_ONE_DAY_SHOW_TIME = "SPLASH_ONE_DAY_SHOW_TIME" //开屏页每天显示时间
    const val SPLASH_IS_24_HOUR_LATER = "SPLASH_IS_24_HOUR_LATER"
    const val GONG_GAO_ONE_DAY_SHOW_TIME = "gonggao_show_time" //公告每天显示时间
    const val HAS_SHOW_PUSH_TIPS = "HAS_SHOW_PUSH_TIPS" //已经提醒开启了推送权限
    const val LOCAL_GAME_DELETE = "LOCAL_GAME_DELETE" //本地是否需要删除
    const val TYPE_AB = "type_ab" // 判断是否是AB版

    //常量key
    const val ACC_TIMES = "acc_time"
    const val EDG_PERIOD = "edg_perido"//EDG的数据
    const val EDG_ANSWER = "EDG_ANSWER"
    /**
     * This is its own entry next to EDG_ANSWER; the two strings differ only by the suffix, so both
     * can hold values at the same time.
     */
    const val EDG_ANSWER_BACKUP = "EDG_ANSWER_backup"
    const val EDG_USER_FINISH_PERIOD = "EDG_USER_FINISH_PERIOD"//是否已完成当季期EDG的问卷
    const val CURRENT_APP_PACKAGE_NAME = "current_app" // 最新的前台包名
    /**
     * This is distinct from USER_ACC_MODE, whose string is user_acc_mode, so the two are stored
     * apart.
     */
    const val ACC_MODE = "acc_mode"// 加速模式

    const val HAS_SHOW_ACC_TIPS = "has_show_acc_tips" //判断加速提示框是否显示过
    const val DONOT_SHOW_ACC_TIPS = "donot_show_acc_tips" // 是否不再提示关闭加速框
    const val USE_DOUBLE_CHANNEL = "use_double_channel"
    const val HAS_SHOW_VIDEO_TIPS = "hasShowVideoTips"//是否显示过视频录制
    const val SHOW_WX_PAY = "showWxPay"//显示微信支付
    const val SHOW_MINE_UPDATE_RED = "show_mine_update_red"
    const val SHOW_SET_UPDATE_RED = "show_set_update_red"
    const val USE_REAL_NAME_AUTH = "useNameAuth"//是否使用实名认证
    const val REAL_NAME_AUTH_LATER = "nameAuthLater"//用户时候选择了稍后认证
    const val GAME_SHOW_GUIDE = "game_show_guide"  //加速游戏时展示图文教程
    const val TEMP_GAME_DOWNLOAD_STATE = "tempgame_download"  //备用游戏下载状态
    const val TEMP_GAME_JSON = "tempgame_json"  //备用游戏数据
    const val isChargeNeedRealName = "isChargeNeedRealName"  //充值是否需要防沉迷
    const val HOST_IP = "host_ip" //host里面的ip

    const val THEME = "theme"
    const val APP_OPEN_TIME = "app_open_time" //保存APP打开的时间

    const val UDP_SIZE = "udp_size"

    const val TEST_SPEED_JSON_STRING = "testSpeedStr"

    const val ACTIVITY_HAS_SHOW = "ACTIVITY_HAS_SHOW"

    const val AC_STOP_TIME = "ac_stop_time" //保存加速停止的时间

    /**
     * The AD_ID and AD_CONFIG keys follow one pattern, a prefix plus the suffix GDT, KS or TT,
     * with one ID key and one config key for each suffix.
     */
    const val AD_ID_GDT = "AD_ID_GDT"

    const val AD_ID_KS = "AD_ID_KS"

    const val AD_ID_TT = "AD_ID_TT"

    const val AD_CONFIG_GDT = "AD_CONFIG_GDT" //广告配置信息

    const val AD_CONFIG_KS = "AD_CONFIG_KS" //广告配置信息

    const val AD_CONFIG_TT = "AD_CONFIG_TT" //广告配置信息

    const val PIC = "user_pic" //用户头像id

    const val PRE_INDEX = "pre_index"//前台的列表位子

    const val IP_AND_DOMAIN = "ipAndDomain"

    const val APP_GUIDE_MODE = "app_guide_mode"

    const val APP_STOP_TIME = "app_stop_time"

    const val START_TIME = "start_time" //保存当前客户端开启计时的时间

    const val APP_GUIDE_SET_GAME = "APP_GUIDE_SET_GAME"
    /**
     * This is not the same entry as BTN_GE_XING_HUA, whose string is ge_xing_hua with underscores.
     */
    const val gexinghua = "gexinghua"
    const val speedNumRealName = "speedNumRealName"
    const val speedNumRealNameLocal = "speedNumRealNameLocal"
    const val isForeignRealName = "isForeignRealName" //是否是国外的实名认证
    const val isNationalRealName = "isNationalRealName"
    const val BTN_GE_XING_HUA = "ge_xing_hua"
    /**
     * The three point keys are numbered 1 to 3 but declared in the order 3, 1, 2; declaration
     * order has no effect on the values.
     */
    const val updateRed3PointShow = "updateRed3PointShow"
    const val updateRed1PointShow = "updateRed1PointShow"
    const val updateRed2PointShow = "updateRed2PointShow"
    const val updateRedHasUse = "updateRedHasUse"
    const val showNextWatchTips = "showNextWatchTips"
    const val FREE_NODE_SHOW = "free_node_show"
    const val hasUpdateLocalGame = "hasUpdateLocalGame"//更新默认游戏配置列表
    const val visitCtrlFileUrl = "visitCtrlFileUrl"
    const val lastApiUpdateVersion = "lastApiUpdateVersion"
    const val gameDetailsToolIsExpend = "gameDetailsToolIsExpend"

    /**
     * The four Aim keys use their constant names as strings, except AimAlpha, which maps to
     * AimAlfa.
     */
    const val AimType = "AimType"
    const val AimColorIndex = "AimColorIndex"
    const val AimSize = "AimSize"
    const val AimAlpha = "AimAlfa"

    const val mainAdShowTime = "mainAdShowTime"
    const val lastMainAdTime = "lastMainAdTime"
    const val realNameShowDay = "realNameShowDay"
    const val lastShowRealNameDialogTime = "lastShowRealNameDialogTime"
    const val firstTimeReqInstallPermission = "firstTimeReqInstallPermission"//首次请求安装权限标识符
    const val showMIUITips = "showMIUITips"//MIUI后台弹出界面权限提示标识符

    /**
     * Stored strings mix cases, as with showMIUITips and HAS_SHOW_PUSH_TIPS; String equality is
     * case-sensitive, so any key must be reused exactly as written.
     */
    const val noTipChangeServer = "noTipChangeServer" // 切换服务器时不再提示

}
