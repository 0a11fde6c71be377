/*
 * Gives callers one suspend method per backend operation, each returning an ApiResult. Every
 * method hands its work to one of three inherited wrappers: most use safeApiCall, the speed-IP and
 * node lookups use safeApiCallPc, and the three Socks5 lookups use safeApiCallSocks5. The work
 * goes in either as a lambda that receives the service as it, or as a value built beforehand by a
 * request helper such as gameListRequest. UserRepository declares no fields, so its methods share
 * no state here and need no set call order.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponseSocks5
import com.quatator.route.base.ApiResult
import com.quatator.route.base.AppClient
import com.quatator.route.base.BaseRepository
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
import com.quatator.route.mode.LoginResultData
import com.quatator.route.mode.NSMode
import com.quatator.route.mode.NodeData
import com.quatator.route.mode.NotifyDataItem
import com.quatator.route.mode.OrderDataV2
import com.quatator.route.mode.PluginDownloadData
import com.quatator.route.mode.PluginVersionInfo
import com.quatator.route.mode.Product
import com.quatator.route.mode.RouteMac
import com.quatator.route.mode.RouterInfo
import com.quatator.route.mode.RouterListData
import com.quatator.route.mode.Socks5ReqData
import com.quatator.route.mode.SpeedIpData
import com.quatator.route.mode.SupportRouterListData
import com.quatator.route.mode.UpdateV2Data
import com.quatator.route.mode.UploadSensorData
import com.quatator.route.mode.VerifyPassData
import com.quatator.route.mode.WebPwdData
import com.quatator.route.mode.WifiData
import com.quatator.route.mode.nsGameList
import com.quatator.route.mode.pluginDownload
import com.quatator.route.mode.pluginsVersion
import com.quatator.route.mode.qrCode
import com.quatator.route.mode.routeAccInfo
import com.quatator.route.mode.routerAccList
import com.quatator.route.mode.routerInfo
import com.quatator.route.mode.routerList
import com.quatator.route.mode.speedIp
import com.quatator.route.util.UserInfo

/**
 * Takes no constructor arguments; all behaviour comes from these methods and the wrappers
 * inherited from BaseRepository.
 */
class UserRepository : BaseRepository() {

    //获取路由设备的client list
    suspend fun getClient(url:String): ApiResult<List<ClientData>?> = safeApiCall(clientRequest(url))

    //获取路由列表
    suspend fun getRouterList(): ApiResult<List<RouterListData>?> = safeApiCall { it.routerList() }

    //获取公告列表
    suspend fun getNotify(): ApiResult<List<NotifyDataItem?>?> = safeApiCall(notifyRequest())

    //获取路由设备的client list
    suspend fun getClientList(mac: String): ApiResult<List<ClientData?>?> = safeApiCall(clientListRequest(mac))

    //获取业务的client
    suspend fun getBusinessClientList(mac:String): ApiResult<List<ClientData>?> = safeApiCall { it.getBusinessClientList(mapOf("route_mac" to mac)) }

    //获取路由基本信息
    suspend fun getRouterInfo(url: String): ApiResult<RouterInfo?> = safeApiCall { it.routerInfo(url) }

    //验证密码
    suspend fun verifyPass(url: String): ApiResult<VerifyPassData?> = safeApiCall { it.verifyPass(url) }

    //获取支持的路由列表
    suspend fun getSupportRouterList(): ApiResult<SupportRouterListData?> = safeApiCall { it.supportRouterListCall() }

    //更新插件
    suspend fun updatePlugin(mac: String): ApiResult<Any?> = safeApiCall { it.updatePlugin(mac) }

    //获取路由器的加速列表
    suspend fun getRouterAccList(mac: String): ApiResult<List<AccListData>?> = safeApiCall { it.routerAccList(mac) }

    //加速
    suspend fun acc(url: String, data: AccReq): ApiResult<AccListData?> = safeApiCall { it.acc(url, data) }
    
    //远程加速
    suspend fun remoteAcc(route_mac: String, service: String, data: AccReq): ApiResult<AccResultData?> = safeApiCall{it.remoteAccCall(route_mac,service,data)}

    //远程加速停加速
    suspend fun remoteStopAcc(route_mac: String,service: String = "stop",id:Int): ApiResult<Any?> = safeApiCall{it.remoteStopAcc(route_mac,service,id)}


    //停加速
    suspend fun stopAcc(url: String, id: Int): ApiResult<Any?> = safeApiCall { it.stopAcc(url, id) }

    //注销发送验证码
    suspend fun logoutSendCode(phone:String,ticket: String = "",randstr:String = ""): ApiResult<Any?> = safeApiCall {it.logoutSendCodeCall(phone,randstr,ticket)}

    //账号注销
    suspend fun logout(code: String): ApiResult<Any?> = safeApiCall {it.logoutCall(code)}

    /**
     * Kotlin evaluates gameListRequest(os) as an argument, so the request value exists before
     * safeApiCall starts; os is forwarded unchanged.
     */
    suspend fun getGameList(os: String): ApiResult<List<GameData>?> = safeApiCall(gameListRequest(os))

    /**
     * Unlike getGameList, takes no platform string and goes through the lambda form.
     */
    suspend fun getNsGameList(): ApiResult<List<GameData>?> = safeApiCall {it.nsGameList()}

    /**
     * rm and sn are forwarded in the same order here and in the next two calls.
     */
    suspend fun getWifiPwd(rm: String, sn: String): ApiResult<WifiData?> = safeApiCall{it.wifiPwdCall(rm,sn)}

    /**
     * The result is typed Any?, so callers must cast whatever the QR code payload is.
     */
    suspend fun getQrCode(rm: String, sn: String): ApiResult<Any?> = safeApiCall{it.qrCode(rm,sn)}

    suspend fun getWEBPwd(rm: String, sn: String): ApiResult<WebPwdData?> = safeApiCall{it.webPwdCall(rm,sn)}

    /**
     * route_name is forwarded as given, with no default.
     */
    suspend fun getPluginDownload(route_name: String): ApiResult<PluginDownloadData?> = safeApiCall {it.pluginDownload(route_name)}

    /**
     * os and id reach gameDetailRequest in the same order as this method declares them.
     */
    suspend fun getGameDetail(os: String, id: Int): ApiResult<GameData?> = safeApiCall(gameDetailRequest(os,id))

    /**
     * The MAC is wrapped in RouteMac, so the service gets an object rather than a bare string.
     */
    suspend fun getBindState(mac: String): ApiResult<BindResult?> = safeApiCall {it.getBindState(RouteMac(mac))}

    /**
     * sn and web_password default to empty strings, so a MAC alone is enough to call this.
     * These go to BindRouteReq by position, so they must stay in the constructor's order.
     */
    suspend fun bindRoute(mac: String, sn: String = "",web_password: String = "") : ApiResult<Any?> = safeApiCall {it.bindRoute(BindRouteReq(mac,sn,web_password))}

    /**
     * The request object is passed through untouched; building it is the caller's job.
     */
    suspend fun bindClient(data: BindClientReq) : ApiResult<Any?> = safeApiCall {it.bindClient(data)}

    /**
     * Same pattern as bindClient, but with a BindEditReq.
     */
    suspend fun bindClientEdit(data:BindEditReq) : ApiResult<Any?> = safeApiCall {it.bindClientEdit(data)}

    /**
     * Unbinding is keyed by a numeric id, not by the MAC that bindRoute takes.
     */
    suspend fun unbindRoute(id:Int) :ApiResult<Any?> = safeApiCall {it.unbindRoute(id)}

    /**
     * Returns Any?, unlike getRouterAccList, which has a typed list for the same kind of MAC
     * argument.
     */
    suspend fun getRouteAccInfo(mac:String) : ApiResult<Any?> = safeApiCall {it.routeAccInfo(mac)}

    // 获取选优ip
    suspend fun getSpeedIp(gameId:Int,aId:Int): ApiResult<List<SpeedIpData>?> = safeApiCallPc { it.speedIp(gameId,aId) }

    /**
     * The payload is typed as a plain String? rather than a data class.
     */
    suspend fun getNsAccInfo(gameId: String,serverId:String): ApiResult<String?> = safeApiCall(nsAccInfoRequest(gameId,serverId))

    /**
     * Needs only gameId, unlike getNsAccInfo, which also takes serverId.
     */
    suspend fun getNsAccMode(gameId: String): ApiResult<NSMode?> = safeApiCall(nsAccModeRequest(gameId))

    /**
     * Uses safeApiCallPc like getSpeedIp, and passes id before gameId in the same order as
     * declared.
     */
    suspend fun getNodes(id:Int,gameId:Int): ApiResult<NodeData?> = safeApiCallPc(nodesRequest(id,gameId))

    /**
     * The suffix does not match the service method: this one calls getSocks5Info, while the 1 and
     * 2 variants call their same-suffixed methods. The service is reached through
     * AppClient.service rather than a lambda, so the call expression is evaluated before
     * safeApiCallSocks5 is entered.
     */
    suspend fun getSocks5Info3(data:Socks5ReqData): ApiResult<ApiResponseSocks5?> = safeApiCallSocks5(AppClient.service.getSocks5Info(data))

    /**
     * Same shape as getSocks5Info3, but against getSocks5Info1.
     */
    suspend fun getSocks5Info1(data:Socks5ReqData): ApiResult<ApiResponseSocks5?> = safeApiCallSocks5(AppClient.service.getSocks5Info1(data))

    /**
     * Same shape as getSocks5Info3, but against getSocks5Info2.
     */
    suspend fun getSocks5Info2(data:Socks5ReqData): ApiResult<ApiResponseSocks5?> = safeApiCallSocks5(AppClient.service.getSocks5Info2(data))

    /**
     * The call passes gift before pay_way to mobileSubmitCall, which is the reverse of this
     * method's parameter order. Keep that mapping if either signature is reordered.
     */
    suspend fun mobileSubmit(product_id:Int,pay_way:String,gift:String,device_limit:Int,use_exchange_coin: Boolean): ApiResult<OrderDataV2?> = safeApiCall {it.mobileSubmitCall(product_id,gift,pay_way,device_limit,use_exchange_coin)}

    /**
     * type is declared last with a default but is sent first. After it come phone, ticket and then
     * randstr, whereas logoutSendCode passes randstr before ticket.
     */
    suspend fun sendCode(phone:String,ticket: String = "",randstr:String = "",type:String = "android_phone_login"): ApiResult<Any?> = safeApiCall {it.sendCode(type,phone,ticket,randstr)}

    /**
     * The default UserInfo.token is read on each call that omits token, so it reflects the token
     * held at call time.
     */
    suspend fun getHeartBeat(token:String = UserInfo.token): ApiResult<LoginResultData.UserInfo?> = safeApiCall(heartBeatRequest(token))

    /**
     * phone and code are passed in declared order.
     */
    suspend fun login(phone:String,code: String): ApiResult<LoginResultData?> = safeApiCall {it.loginCall(phone,code)}

    /**
     * Unlike most methods here, the type argument is non-nullable.
     */
    suspend fun getAppStartConfig(): ApiResult<AppStartConfig> = safeApiCall{it.getAppStartConfig()}

    /**
     * The list type is non-nullable, as with getAppStartConfig.
     */
    suspend fun productList(type:Int): ApiResult<List<Product>> = safeApiCall{it.productListCall(type)}

    /**
     * Takes no arguments and returns UpdateV2Data?.
     */
    suspend fun updateV2(): ApiResult<UpdateV2Data?> = safeApiCall {it.updateV2()}

    /**
     * The request value comes from fwVersionRequest() with no arguments.
     */
    suspend fun getFwVersion(): ApiResult<FwVersionData?> = safeApiCall(fwVersionRequest())

    /**
     * The sensor payload is forwarded as built by the caller.
     */
    suspend fun sensorUpload(data: UploadSensorData): ApiResult<Any?> = safeApiCall {it.sensorUpload(data)}

    /**
     * The result is a map keyed by String, each value a PluginVersionInfo.
     */
    suspend fun getPluginsVersion(): ApiResult<Map<String,PluginVersionInfo>?> = safeApiCall{it.pluginsVersion()}

    /**
     * Always sends the fixed argument 3; callers cannot choose another.
     */
    suspend fun activityGet(): ApiResult<ActivityGetData?> = safeApiCall{it.activityGet(3)}

    /**
     * num is wrapped in DeviceNumData before it is sent.
     */
    suspend fun changeProduct(num:Int): ApiResult<Any?> = safeApiCall{it.changeProduct(DeviceNumData(num))}

    /**
     * The CoinPayReq is forwarded unchanged.
     */
    suspend fun coinPay(data: CoinPayReq): ApiResult<Any?> = safeApiCall{it.coinPay(data)}

    // 调用的是 ApiService.CencelPay
    suspend fun CencelPay(): ApiResult<Any?> = safeApiCall{ it.CencelPay()}
}
