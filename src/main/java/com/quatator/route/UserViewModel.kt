/*
 * Backs the purchase screens: it loads chargeable products into a StateFlow and keeps the chosen
 * product, gift and payment method as Compose state. A purchase becomes a server order, followed
 * by an Alipay or WeChat client payment. Every network call runs through UserRepository inside
 * launch coroutines from BaseGameViewModel, with results unwrapped by ApiResult checks or
 * checkResultCS. selectedProduct is shared state that getChargeProduct may fill and that ordering,
 * coin payment and error reporting read, so a product should be chosen before createPayOrder or
 * coinPay. Successful plan changes and coin payments trigger a heartbeat refresh.
 */
package com.quatator.route

import androidx.compose.runtime.mutableStateOf
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quatator.route.base.ApiResult
import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.mode.CoinPayReq
import com.quatator.route.mode.Product
import com.quatator.route.ui.changePageDeviceNum
import com.quatator.route.ui.setUpdateData
import com.quatator.route.util.addBuriedPointEventV2
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.deviceLimit
import com.quatator.route.util.isVip
import com.quatator.route.util.logD
import com.quatator.route.util.toJsonString
import com.quatator.route.util.toast
import com.quatator.route.util.version
import com.quatator.route.wxapi.WXPayEntryActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class UserViewModel :BaseGameViewModel() {
    /**
     * Built on first use, so a view model that never makes a request never creates a repository.
     */
    private val userRepository: UserRepository by lazy { UserRepository() }
    val productList = MutableStateFlow<List<Product>>(listOf())
    /**
     * Index of the chosen gift; order creation maps 0 and 1 to their own codes and any other value
     * to a third.
     */
    val giftChoose = mutableStateOf(0)
    val selectedProduct = mutableStateOf<Product?>(null)
    /**
     * 1 routes createPayOrder to Alipay; any other value routes it to WeChat.
     */
    val choosePayWay = mutableStateOf(1)

    /**
     * Failed results are ignored, and null data leaves the current list untouched. An empty list
     * still replaces it but keeps the existing selection.
     */
    fun getChargeProduct(type:Int = 20) {
        launch {
            val result = userRepository.productList(type)
            if (result is ApiResult.Success) {
                val data = result.data
                logD("productList : $data")
                if (data != null) {
                    productList.value = data
                    // preselect the first product if nothing is selected yet
                    if(data.isNotEmpty() && selectedProduct.value == null)
                        selectedProduct.value = data[0]
                }
            }
        }
    }

    /**
     * hasNew is called with false when checkResultCS takes its error path; on a successful result
     * the update data is stored before the decision is reported.
     */
    fun checkHaveUpdate( hasNew:(Boolean)->Unit) {
        launch {
            userRepository.updateV2()?.apply {
                checkResultCS(error = {
                    hasNew(false)
                }) {
                    logD("$it")
                    setUpdateData(it)
                    // For example, build_num 105 with version 104 and update_logic 20 gives true;
                    // update_logic 10 or a null result (build_num taken as 0) gives false.
                    hasNew((it?.build_num ?: 0) > version && (it?.update_logic==20 ||it?.update_logic == 30))

                    logD(" checkUpdate() $it")
                }
            }
        }
    }

    /**
     * The deviceNum default is read from deviceLimit on each call, so it reflects the limit at
     * that moment.
     */
    fun createPayOrder(isBusiness: Boolean = false,deviceNum:Int = deviceLimit.value.toInt() ,useExchangeCoin:Boolean = false){
        if (choosePayWay.value == 1){
            createAliPayOrder(isBusiness,deviceNum,useExchangeCoin)
        }else{
            createWechatPayOrder(isBusiness,deviceNum,useExchangeCoin)
        }
    }

    private fun createAliPayOrder(isBusiness: Boolean,deviceNum:Int ,useExchangeCoin:Boolean){
        launch {
            // Business orders send an empty gift code; otherwise giftChoose 0 gives "yb", 1 gives
            // "ak" and anything else "tm".
            val giftNum = if (!isBusiness){
                when (giftChoose.value) {
                    0 -> "yb"
                    1 -> "ak"
                    else -> "tm"
                }
            }else ""
            // Product id falls back to 0 when nothing is selected; a null response ends the flow
            // with no message.
            val result = userRepository.mobileSubmit(selectedProduct.value?.id ?: 0, "ali_mobile",giftNum,deviceNum ,useExchangeCoin)
            if (result != null) {
                result.checkResultCS(error = {
                     it?.let { toast(it) }
                }) {
                    // payV2 blocks until the pay flow ends and returns the Alipay result map, so it
                    // runs off the main thread and handling runs in this coroutine afterwards.
                    val alipay = PayTask(MainActivity.mainActivity)
                    val result = withContext(Dispatchers.IO) { alipay.payV2(it?.ret, true) }
                    logD("result : $result")
                    handleAlipayResult(result)
                }
            }
        }
    }

    private suspend fun handleAlipayResult(result: Map<String, String>) {
        // Only resultStatus "9000" counts as success here; the toast is switched to the main
        // thread because this runs in the caller's coroutine.
        if (result["resultStatus"] == "9000"){
            withContext(Dispatchers.Main){
                toast("支付成功")
            }
            addBuriedPointEventV2(
                "store__buy_result",
                toJsonString(
                    mapOf(
                        "isSuccess" to true
                    )
                )
            )
        }else{
            // A non-success result with a missing or blank memo is treated as a user cancel: the
            // server is told through CencelPay and a cancel toast is shown.
            if (result["memo"].isNullOrBlank()){
                CencelPay()
                withContext(Dispatchers.Main){
                    toast("支付取消")
                }
            }else{
                // With a memo present, the memo text goes to both analytics events, along with the
                // VIP flag and the selected product's name and price.
                addSensorsEventV2(
                    "Recharge_result_error", mapOf(
                        "isVip" to isVip.value.toString(),
                        "combo" to selectedProduct.value?.product_name.toString(),
                        "amount" to selectedProduct.value?.product_price.toString(),
                        "status" to "支付宝",
                        "error" to result["memo"].toString()
                    )
                )
                addBuriedPointEventV2(
                    "store__buy_result",
                    toJsonString(
                        mapOf(
                            "isSuccess" to false,
                            "error" to result["memo"].toString()
                        )
                    )
                )
            }
        }
    }

    private fun createWechatPayOrder(isBusiness: Boolean,deviceNum:Int ,useExchangeCoin: Boolean){
        // The first lambda is the launch failure handler; it ignores its argument and shows the
        // same order-failure toast on the main thread.
        launch ({_->
            withContext(Dispatchers.Main){
                toast("获取订单失败")
            }
        }){
            logD("selectedProduct  :${selectedProduct.value}")
            val giftNum = if (!isBusiness){
                when (giftChoose.value) {
                    0 -> "yb"
                    1 -> "ak"
                    else -> "tm"
                }
            }else ""
            // Same gift mapping and id fallback as the Alipay path, but with the "wx_mobile"
            // channel.
            val result = userRepository.mobileSubmit(selectedProduct.value?.id ?: 0, "wx_mobile",giftNum,deviceNum,useExchangeCoin)
            if (result != null) {
                result.checkResultCS(error = {
                    toast("获取订单失败")
                }) {
                    it?.apply {
                        logD("createWechatpayOrder:$this")
                        val api = WXAPIFactory.createWXAPI(App.CONTEXT, "YOUR_WECHAT_APP_ID")
                        // If WeChat is missing, only a toast is shown and no payment request is
                        // built.
                        if (api.isWXAppInstalled) {
                            // The selected product is stored on WXPayEntryActivity before the
                            // request is sent.
                            WXPayEntryActivity.product = selectedProduct.value
                            api.registerApp(appId)
                            val nperq = PayReq()
                            nperq.appId = appId
                            // partnerId comes from the response's sn and packageValue from pack;
                            // the other fields are copied by matching name.
                            nperq.partnerId = sn
                            nperq.prepayId = prepayId
                            nperq.packageValue = pack
                            nperq.nonceStr = nonceStr
                            nperq.timeStamp = timeStamp
                            nperq.sign = sign
                            // No payment result is handled in this method after the request is
                            // sent.
                            api.sendReq(nperq)
                        } else {
                            toast("没有安装微信")
                        }
                    }
                }
            }
        }
    }

    fun changeProduct(deviceNum:Int ,onSuccess:()->Unit) {
        launch {
            val result = userRepository.changeProduct(deviceNum)
            if (result != null) {
                // On success, the heartbeat is refreshed and changePageDeviceNum is updated before
                // onSuccess runs on the main thread.
                result.checkResultCS(error = { toast("$it") }) {
                    refreshHeartBeat()
                    changePageDeviceNum.value = deviceNum
                    withContext(Dispatchers.Main){
                        onSuccess()
                    }
                }
            }
        }
    }

    fun coinPay(deviceNum:Int ,onSuccess:()->Unit) {
        launch {
            // Uses the selected product id, or 0 if none, with the given device count.
            val result = userRepository.coinPay(CoinPayReq(selectedProduct.value?.id?:0 ,deviceNum))
            if (result is ApiResult.Success) {
                refreshHeartBeat()
                // Unlike changeProduct, onSuccess is called directly in the launch coroutine with
                // no switch to Dispatchers.Main.
                onSuccess()
            }
        }
    }

    fun CencelPay() {
        launch {
            // The repository result is not inspected.
            userRepository.CencelPay()
        }
    }

    fun refreshHeartBeat(){
        launch {
            val result = userRepository.getHeartBeat()
            if (result is ApiResult.Success) {
                // Only successful heartbeat data reaches refreshHeartbeatInfo; failures leave the
                // current info unchanged.
                refreshHeartbeatInfo(result.data)
            }
        }
    }
}
