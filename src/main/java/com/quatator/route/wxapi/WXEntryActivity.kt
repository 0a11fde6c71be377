/*
 * Receives WeChat SDK callbacks sent to this activity, logs the response and then closes. Both
 * onCreate and onNewIntent hand the current intent to the IWXAPI instance, which calls back onReq
 * or onResp on this handler. onResp picks a status text from the error code, refines it by
 * response type, logs it and finishes.
 */
package com.quatator.route.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.quatator.route.util.logD

class WXEntryActivity : Activity(), IWXAPIEventHandler {
	private var api: IWXAPI? = null
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
		api?.handleIntent(intent, this)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		setIntent(intent)
		// api is assigned in onCreate, which runs before any onNewIntent on the same instance, so
		// the non-null assertion holds here.
		api!!.handleIntent(intent, this)
	}

	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onReq(baseReq: BaseReq) {}
	override fun onResp(resp: BaseResp) {
		logD("resp ："+resp)
		logD("resp errStr ："+resp.errStr)
		logD("resp transaction："+resp.transaction)
		logD("resperrCode ："+resp.errCode)
		logD("resp type："+resp.type)
		// Denied and cancelled get their own text. Every other code, ERR_OK included, gets the
		// unknown-error text unless the type branch below replaces it.
		var result: String?
		when (resp.errCode) {
			BaseResp.ErrCode.ERR_AUTH_DENIED -> result = "请求被拒绝"
			BaseResp.ErrCode.ERR_USER_CANCEL -> result = "操作取消"
			else -> result = "未知错误"
		}
		// 1: 授权登录, 19: 拉起小程序
		when(resp.type){
			1 ->{
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					// The cast relies on type 1 responses being SendAuth.Resp. The code is only
					// logged and goes nowhere else.
					val code = (resp as SendAuth.Resp).code
					logD("code : $code")
					logD("wx授权登录成功")
					result = "登录成功"
				}

			}
			19 ->{
				val extMsg = (resp as WXLaunchMiniProgram.Resp).extMsg
			}
		}

		logD(" result" + result)
		// Closes on every response, whatever its outcome.
		finish()
	}
}
