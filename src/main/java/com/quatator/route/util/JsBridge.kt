/*
 * Receives calls from a web page's JavaScript through one @JavascriptInterface method and
 * dispatches them by function name. The handled names cover back navigation, three verification
 * callbacks, the system share sheet and a share bottom sheet. Host code assigns the verification
 * lambdas, and a non-empty callback name is kept in the top-level jsPayCallBack.
 */
package com.quatator.route.util

import android.content.Intent
import android.webkit.JavascriptInterface
import com.quatator.route.MainActivity
import com.quatator.route.ui.BottomSheetType
import com.quatator.route.ui.bottomSheetType
import com.quatator.route.ui.bsShow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class JsBridge {
    @JavascriptInterface
    fun invokedNativeFunc(
        funName: String?,
        params: String?,
        callBackName: String?
    ): String {
        logD("网站调用客户端的方法 ${funName} ${params} ${callBackName}")
        // 页面交给客户端的回调方法名：支付结果通过它回调页面
        if (!callBackName.isNullOrEmpty()) jsPayCallBack = callBackName
        when (funName) {
            "popBackStack" -> {
                // JavaScript interface calls arrive on a WebView background thread, so navigation
                // is posted to the main dispatcher in a new MainScope on each call.
                MainScope().launch(Dispatchers.Main) {
                    MainActivity.appNavController?.popBackStack()
                }
            }
            "verification_ready" -> {
                // The verification lambdas run on the calling thread; an unset lambda is skipped.
                this.verification_ready?.invoke()
            }
            "verification_success" -> {
                if (params != null) {
                    this.verification_success?.invoke(params)
                }
            }
            "verification_close" -> {
                this.verification_close?.invoke()
            }
            "share_url" -> {
                // Any exception thrown while starting the chooser is discarded, and a null
                // mainActivity skips the share silently.
                runCatching {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, params)
                        type = "text/plain"
                    }
                    MainActivity.mainActivity?.startActivity(Intent.createChooser(shareIntent, "分享链接"))
                }

            }
            "pubgShare"->{
                bottomSheetType.value= BottomSheetType.Share
                bsShow.value=true
            }
        }
        // Names that are not matched do nothing, and every call returns an empty string to the
        // page.
        return ""
    }

    var verification_ready: (() -> Unit)? = null
    var verification_success: ((params:String) -> Unit)? = null
    var verification_close: (() -> Unit)? = null

}

/**
 * 支付结果 回调js 方法
 */
var jsPayCallBack: String = ""
