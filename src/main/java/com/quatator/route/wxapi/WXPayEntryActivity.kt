/*
 * Receives WeChat payment results, reports them to the web page, analytics and the user, and then
 * closes. onCreate and onNewIntent pass the intent to the IWXAPI, which calls onResp. The product
 * being paid for sits in the companion object. onResp reads it for the cancel event and then
 * clears it, so each payment result sees only the product stored before it.
 */
package com.quatator.route.wxapi

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quatator.route.mode.Product
import com.quatator.route.ui.mWebView
import com.quatator.route.util.addBuriedPointEventV2
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.isVip
import com.quatator.route.util.jsPayCallBack
import com.quatator.route.util.logD
import com.quatator.route.util.toJsonString
import com.quatator.route.util.toast

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

	private var api: IWXAPI? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
		// 处理回调
		api?.handleIntent(intent, this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		api!!.handleIntent(intent, this)
	}

	override fun onResp(baseResp: BaseResp) {
		logD("baseResp  errCode: ${baseResp.errCode}")
		logD("baseResp  errStr: ${baseResp.errStr}")
		logD("baseResp  transaction: ${baseResp.transaction}")
		logD("baseResp  openId: ${baseResp.openId}")
		if (baseResp.errCode == BaseResp.ErrCode.ERR_OK){
			// The safe call skips the JavaScript pay callback when mWebView is null. The toast and
			// analytics calls still run.
			mWebView?.evaluateJavascript("$jsPayCallBack()",null)
			refreshHeartBeat()
			toast("支付成功")
			addBuriedPointEventV2(eventName = "store__buy_result", paramsJson = mapOf("isSuccess" to true).toJsonString())
		}
		// Code -2 takes the cancel path. Any code other than ERR_OK or -2 gets no handling beyond
		// the log lines above.
		if (baseResp.errCode == -2){
			addSensorsEventV2("Recharge_result_error", mapOf(
				"is_vip" to isVip.value.toString(),
				"combo" to product?.product_name.toString(),
				"amount" to product?.product_price.toString(),
				"status" to "微信",
				"error" to "取消了支付"
			))
			toast("取消了支付")
			// The buy-result event records failure here, matching the success event above.
			addBuriedPointEventV2(eventName = "store__buy_result", paramsJson = mapOf("isSuccess" to false,"error" to "取消了支付").toJsonString())
			cancelPay()
		}
		// The product is cleared after every response, so a later result can't report an earlier
		// product's name or price.
		product = null
		finish()
	}

	override fun onReq(baseReq: BaseReq) { }

	companion object {
		/**
		 * The product is shared static state. Within this class it is read only in onResp and
		 * reset there.
		 */
		var product: Product? = null
	}
}
