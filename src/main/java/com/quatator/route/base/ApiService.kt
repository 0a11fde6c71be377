/*
 * Declares the HTTP endpoints the app calls for login, account deletion, products and payment,
 * game lists, acceleration nodes, bound routers and their devices, and app or plugin updates.
 * Retrofit builds the implementation from the annotations. Each call is a suspend function, so it
 * must run inside a coroutine and returns the decoded body or throws on failure. Three envelope
 * types are used: ApiResponse, ApiPcResponse for the node and speed-IP calls, and
 * ApiResponseSocks5 for the node auth calls. When only success matters, the data is typed as a
 * star projection.
 */
package com.quatator.route.base

import com.quatator.route.mode.AccListData
import com.quatator.route.mode.AccReq
import com.quatator.route.mode.AccResultData
import com.quatator.route.mode.ActivityGetData
import com.quatator.route.mode.AppStartConfig
import com.quatator.route.mode.BindClientReq
import com.quatator.route.mode.BindEditReq
import com.quatator.route.mode.BindResult
import com.quatator.route.mode.BindRouteReq
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.CoinPayReq
import com.quatator.route.mode.DeviceNumData
import com.quatator.route.mode.FwVersionData
import com.quatator.route.mode.GameData
import com.quatator.route.mode.GetGameReq
import com.quatator.route.mode.IdReq
import com.quatator.route.mode.LoginResultData
import com.quatator.route.mode.LogoutReqData
import com.quatator.route.mode.NSMode
import com.quatator.route.mode.NodeData
import com.quatator.route.mode.NodesReq
import com.quatator.route.mode.NotifyDataItem
import com.quatator.route.mode.OrderDataReq
import com.quatator.route.mode.OrderDataV2
import com.quatator.route.mode.PluginDownloadData
import com.quatator.route.mode.PluginDownloadReq
import com.quatator.route.mode.PluginVersionInfo
import com.quatator.route.mode.Product
import com.quatator.route.mode.RouteMac
import com.quatator.route.mode.RouterInfo
import com.quatator.route.mode.RouterListData
import com.quatator.route.mode.Socks5ReqData
import com.quatator.route.mode.SpeedIpData
import com.quatator.route.mode.SpeedIpReq
import com.quatator.route.mode.StopReq
import com.quatator.route.mode.SupportRouterListData
import com.quatator.route.mode.UpdateV2Data
import com.quatator.route.mode.UploadSensorData
import com.quatator.route.mode.VerifyPassData
import com.quatator.route.mode.WebPwdData
import com.quatator.route.mode.WifiData
import com.quatator.route.util.UserInfo

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    /**
     * Defaults that read UserInfo.userId or UserInfo.token are Kotlin default arguments. They are
     * evaluated on every call that omits them, so each request carries the values current at that
     * moment. Passing an explicit value overrides them.
     */
    companion object {
        /**
         * Root address used for relative paths. Its path is only a slash, so "api/..." and
         * "/api/..." resolve to the same URL.
         */
        const val BASE_URL = "https://api.routeapp.example/"
    }

    /**
     * 获取验证码
     */
    @GET("https://api-login.routeapp.example/api/v1/yb_login/gw/login_send")
    suspend fun sendCode(
        @Query("type") type: String = "android_phone_login",
        @Query("phone") phone: String?,
        @Query("ticket") ticket: String?,
        @Query("randstr") randstr: String?
    ): ApiResponse<*>


    /**
     * 登录
     * @param type String 登录类型 普通登录|安卓新用户 android_phone_login , 新注册ios - ios_phone_login
     * @param phone String
     * @param code String
     * @return ApiResponse<LoginResultData>
     */
    @GET("https://api-login.routeapp.example/api/v1/yb_login/gw/login_phone")
    suspend fun login(
        @Query("type") type: String = "android_phone_login",
        @Query("phone") phone: String?,
        @Query("code") code: String?
    ): ApiResponse<LoginResultData>

    /**
     * 心跳/刷新用户信息
     */
    @POST("api/v2/new_mobile_app/user/heart_beat")
    suspend fun heartBeat(@Header("token") token: String): ApiResponse<LoginResultData.UserInfo>


    /**
     * 注销账号获取验证码
     */
    @GET("https://api-login.routeapp.example/api/v1/yb_login/gw/login_send")
    suspend fun logoutSendCode(
        @Query("phone") phone: String?,
        @Query("randstr") randstr: String?,
        @Query("ticket") ticket: String?,
        @Query("type") type: String = "delete_account"
    ): ApiResponse<*>


    /**
     * 注销账号
     * @return ApiResponse<Any>
     */
    @POST("https://api-login.routeapp.example/api/v1/yb_login/mobile/delete_account")
    suspend fun logout(
        @Header("user_id") user_id: String = UserInfo.userId,
        @Body data: LogoutReqData
    ): ApiResponse<*>

    /**
     *  文章接口
     */
    @GET("https://api-mobile.routeapp.example/api/v1/mobile/activity/")
    suspend fun activityGet(
        @Query("type") type: Int,
        @Header("token") token: String = UserInfo.token
    ): ApiResponse<ActivityGetData>

    /*商品列表*/
    @GET("api/v2/new_mobile_app/product_list")
    suspend fun productList(@Query("vip_type") type: Int): ApiResponse<List<Product>>

    /**
     * 订阅-pc
     */
    @POST("api/v2/new_mobile_app/user/pay/sub_commit")
    suspend fun mobileSubmit(@Body order: OrderDataReq): ApiResponse<OrderDataV2>


    /**
     * 取消支付
     */
    @POST(" https://api.routeapp.example/api/v2/new_mobile_app/user/pay/cancel")
    suspend fun CencelPay(): ApiResponse<*>


    /**
     * 钱包支付
     */
    @POST("https://api-admin-js.routeapp.example/api/v1/order/mobile_coin_pay")
    suspend fun coinPay(
        @Body data: CoinPayReq
    ): ApiResponse<*>

    /**
     * 切换产品
     */
    @POST("https://api-admin-js.routeapp.example/api/v1/order/mobile_change_device_limit")
    suspend fun changeProduct(
        @Body data: DeviceNumData
    ): ApiResponse<*>


    /**
     * 获取服务器列表
     *
     */

    @POST("https://new-node.routeapp.example/api/v1/node/server_to_node")
    suspend fun getNodes(
        @Body data: NodesReq
    ): ApiPcResponse<NodeData>


    /**
     * 获取加速IP
     */
    @POST("https://speed-ip.routeapp.example/api/v1/yb_client/game_speed_ip")
    suspend fun getSpeedIp(
        @Body body: SpeedIpReq
    ): ApiPcResponse<List<SpeedIpData>>


    /**
     * 获取ws地址
     */
    @GET
    suspend fun verifyPass(
        @Url url: String
    ):ApiResponse<VerifyPassData>
    /**
     * 获取ws地址
     */
    @POST
    suspend fun acc(
        @Url url: String,
        @Body body: AccReq
    ):ApiResponse<AccListData>

    /**
     * 获取ws加速列表
     */
    @GET
    suspend fun getAccList(@Url url: String):ApiResponse<List<AccListData>>

    /**
     * 停止ws加速
     */
    @POST
    suspend fun stopAcc(@Url url: String, @Body body: StopReq):ApiResponse<*>


    /**
     * sensor数据上报
     */
    @POST("https://data-api.routeapp.example/api/v1/mobile_data ")
    suspend fun sensorUpload(@Body body: UploadSensorData):ApiResponse<List<String>>

    /**
     * 获取服务器配置
     */
    @GET("https://api-common-client.routeapp.example/api/v1/game/config?os=android")
    suspend fun getAppStartConfig():ApiResponse<AppStartConfig>


    /**
     * 获取游戏列表
     */
    @POST("api/v2/new_mobile_app/game/list/os2")
    suspend fun getGameList(@Body body: GetGameReq):ApiResponse<List<GameData>>

    /**
     * 获取游戏详情
     */
    @POST("api/v2/new_mobile_app/game/detail/os")
    suspend fun getGameDetail(@Body body: GetGameReq):ApiResponse<GameData>


    /**
     * 获取支持路由型号参数列表
     */
    @GET("/api/v2/new_mobile_app/game/openapi/tag2router")
    suspend fun getSupportRouterList():ApiResponse<SupportRouterListData>


    /**
     * 获取路由器信息
     */
    @GET
    suspend fun getRouterInfo(@Url url: String):ApiResponse<RouterInfo>


    /**
     * 获取已绑定路由列表
     */
    @POST("/api/v2/new_mobile_app/game/server/route/new_list")
    suspend fun getRouterList():ApiResponse<List<RouterListData>>


    /**
     * 解绑路由
     */
    @POST("api/v2/new_mobile_app/game/server/route/new_unbind")
    suspend fun unbindRoute(@Body body: IdReq):ApiResponse<*>


    /**
     * 服务器绑定路由
     */
    @POST("/api/v2/new_mobile_app/game/server/route/device/bind")
    suspend fun bindClient(@Body body: BindClientReq):ApiResponse<*>


    /**
     * 服务器绑定路由2
     */
    @POST("api/v2/new_mobile_app/game/server/route/new_bind")
    suspend fun bindRoute(@Body body: BindRouteReq):ApiResponse<*>


    /**
     * 获取绑定路由状态
     */
    @POST("api/v2/new_mobile_app/game/server/route/history")
    suspend fun getBindState(@Body body: RouteMac):ApiResponse<BindResult>

    /**
     * 查看客户端是否绑定同一路由
     */
    @POST("/api/v2/new_mobile_app/game/server/route/device/bind_edit")
    suspend fun bindClientEdit(@Body body: BindEditReq):ApiResponse<*>


    /**
     * 获取在线设备
     */
    @POST("/api/v2/new_mobile_app/game/server/route/device_list")
    suspend fun getClientList(@Body body: RouteMac):ApiResponse<List<ClientData>>


    /**
     * 获取在线设备
     */
    @POST("/api/v2/new_mobile_app/game/server/route/device_list/business")
    suspend fun getBusinessClientList(@Body body: Map<String,String>):ApiResponse<List<ClientData>>


    /**
     * 获取在线设备
     */
    @GET
    suspend fun getClient(@Url url:String,@Query("way") way: String):ApiResponse<List<ClientData>>


    /**
     * 获取路由加速状态
     */
    @POST("/api/v2/new_mobile_app/game/server/route/tun/status")
    suspend fun getRouteAccInfo(@Body body:RouteMac):ApiResponse<*>


    /**
     * 获取路由器加速列表
     */
    @POST("api/v2/new_mobile_app/game/server/route/device_list/tun")
    suspend fun getRouterAccList(@Body body:RouteMac):ApiResponse<List<AccListData>>


    /**
     * 远程加速
     */
    @POST("api/v2/new_mobile_app/game/server/route/tun")
    suspend fun remoteAcc(@Header("route_mac") route_mac:String,
                  @Header("service") service:String,
                  @Header("user_id") user_id: String = UserInfo.userId,
                  @Header("token") token:String = UserInfo.token,
                  @Body body:AccReq):ApiResponse<AccResultData>


    /**
     * 远程停加速
     */
    @POST("api/v2/new_mobile_app/game/server/route/tun")
    suspend fun remoteStopAcc(@Header("route_mac") route_mac:String,
                          @Header("service") service:String,
                              @Header("user_id") user_id: String = UserInfo.userId,
                          @Header("token") token:String = UserInfo.token,
                          @Body body:StopReq):ApiResponse<*>


    /**
     * 更新插件
     */
    @POST("/api/v2/new_mobile_app/game/server/route/device/service")
    suspend fun updatePlugin(@Header("route_mac") route_mac:String,
                          @Header("user_id") user_id: String = UserInfo.userId,
                          @Header("service") service:String = "version",
                          @Header("token") token:String = UserInfo.token,
                          @Body idReq:IdReq = IdReq(id = null) ):ApiResponse<*>


                          /**
     * 获取路由Wi-Fi
     * @param sn String
     * WIFI	Wi-Fi名与密码
     * WWW 光猫上网信息
     * WEBPW	web管理后台密码
     * SAINFO	光猫sa账号密码
     * ADMINWEB	光猫超级后台密钥
     * @return ApiResponse<WifiData>
     */
    @GET("api/v2/new_mobile_app/game/openapi/props")
    suspend fun getWifiPwd(
        @Header("route_mac") route_mac:String,
        @Header("sn") sn:String,
        @Header("props") props:String = "WIFI",
                         ):ApiResponse<WifiData>


    /**
     * 获取路由Web密码
     * @param sn String
     * WIFI	Wi-Fi名与密码
     * WWW 光猫上网信息
     * WEBPW	web管理后台密码
     * SAINFO	光猫sa账号密码
     * ADMINWEB	光猫超级后台密钥
     * @return ApiResponse<WebPwdData>
     */
    @GET("api/v2/new_mobile_app/game/openapi/props")
    suspend fun getWEBPwd(
        @Header("route_mac") route_mac:String,
        @Header("sn") sn:String,
        @Header("props") props:String = "WEBPW",
    ):ApiResponse<WebPwdData>

    /**
     * 获取路由二维码
     * @param sn String
     * @return ApiResponse<*>
     */
    @GET("api/v2/new_mobile_app/game/openapi/qr_code")
    suspend fun getQrCode(
        @Header("mac") route_mac:String,
        @Header("sn") sn:String,
    ):ApiResponse<*>


    /**
     * 获取消息
     * @return ApiResponse<List<NotifyDataItem>>
     */
    @POST("/api/v2/new_mobile_app/game/server/route/notify")
    suspend fun getNotify():ApiResponse<List<NotifyDataItem>>


    /**
     * 获取固件版本
     * @return ApiResponse<FwVersionData>
     */
    @GET("https://api.routeapp.example/api/v1/wifi/version")
    suspend fun getFwVersion():ApiResponse<FwVersionData>



    /**
     * 获取安卓版本
     * @return ApiResponse<UpdateV2Data>
     */
    @GET("https://mobile-api.routeapp.example/api/common/app/check_update")
    suspend fun getUpdateV2():ApiResponse<UpdateV2Data>

    /**
     * 获取节点加速信息
     * @return ApiResponseSocks5
     */
    @POST("https://auth.speednode.example:9001/api/v1/verify/accelerate")
    suspend fun getSocks5Info(@Body data: Socks5ReqData):ApiResponseSocks5


    /**
     * 获取节点加速信息
     * @return ApiResponseSocks5
     */
    @POST("https://auth.speednode.example:9001/api/v1/verify/accelerate")
    suspend fun getSocks5Info2(@Body data: Socks5ReqData):ApiResponseSocks5

    /**
     * 获取节点加速信息
     * @return ApiResponseSocks5
     */
    @POST("https://auth.routeapp.example/api/v1/verify/accelerate")
    suspend fun getSocks5Info1(@Body data: Socks5ReqData):ApiResponseSocks5

    /**
     * 获取ns游戏信息
     * @return ApiResponse<NSMode>
     */
    @GET("https://api-common-client.routeapp.example/api/v1/game/wifi_host_game_mode")
    suspend fun getNsAccMode(@Query("game_id") game_id:String?,@Query("os") os:String?):ApiResponse<NSMode>

    /**
     * 获取ns游戏加速信息
     * @return ApiResponse<out String>
     */
    @GET("https://api-common-client.routeapp.example/api/v1/game/wifi_host_game_config")
    suspend fun getNsAccInfo(@Query("game_id") game_id:String?,@Query("server_id") server_id:String?,@Query("os") os:String?):ApiResponse<out String>


    /**
     * 获取ns游戏列表
     * @return ApiResponse<List<GameData>>
     */
    @POST("api/v2/new_mobile_app/game/list/app_switch")
    suspend fun getNsGameList():ApiResponse<List<GameData>>



    /**
     * 获取插件列表版本
     * @return ApiResponse<Map<String, PluginVersionInfo>>
     */
    @GET("https://api.routeapp.example/api/v2/new_mobile_app/game/openapi/router_plugin_version")
    suspend fun getPluginsVersion():ApiResponse<Map<String, PluginVersionInfo>>

    /**
     * PC获取下载插件版本
     */
    @POST("api/v2/new_mobile_app/route/plugin")
    suspend fun getPluginDownload(
        @Body data:PluginDownloadReq
    ): ApiResponse<PluginDownloadData>



}
