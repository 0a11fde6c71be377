package com.quatator.route.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.quatator.route.LoginViewModel
import com.quatator.route.mode.PicCheckData
import com.quatator.route.util.JsBridge
import com.quatator.route.util.logD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PicCheckWebView(url: String) {
    val viewModel: LoginViewModel = viewModel()
    val coroutineScope = rememberCoroutineScope()
    val modifier = if (viewModel.showPicWebView.value) {
        Modifier.fillMaxSize()
    } else {
        // A zero size keeps the AndroidView in composition, so showing or hiding the check does
        // not rebuild the WebView or its bridge.
        Modifier.size(0.dp)
    }
    AndroidView(
        modifier = modifier,
        factory = remember(viewModel, coroutineScope) {
            { context: Context ->
                val webView = WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                val jsBridge = JsBridge()
                jsBridge.verification_ready = {
                    viewModel.verification_ready = true
                    viewModel.showLoading.value = false
                    if (viewModel.hasClickSend && !viewModel.showPicWebView.value) {
                        viewModel.showPicWebView.value = true
                    }
                }
                jsBridge.verification_close = {
                    viewModel.verification_ready = false
                    viewModel.hasClickSend = false
                    viewModel.showPicWebView.value = false // 收起 WebView
                    coroutineScope.launch(Dispatchers.Main) {
                        try {
                            pickCheckWebview?.destroy()
                            pickCheckWebview = null
                        } catch (e: Exception) {
                            e.message?.logD()
                        }
                    }
                }
                // A parse failure or null result is only logged. sendCode still runs whenever
                // hasClickSend is set.
                jsBridge.verification_success = { json ->
                    try {
                        val data = Gson().fromJson(json, PicCheckData::class.java)
                        viewModel.setPicValue(data!!)
                    } catch (e: Exception) {
                        e.toString().logD()
                    }
                    "viewModel.hasClickSend ${viewModel.hasClickSend}".logD()
                    if (viewModel.hasClickSend) {
                        viewModel.sendCode()
                    }
                    // 验证成功后直接收起 WebView
                    viewModel.showPicWebView.value = false
                    "PicCheckWebView: verification_success executed. showPicWebView set to false.".logD()
                }
                webView.init(jsBridge)
                webView.webChromeClient = object : WebChromeClient() {}
                webView.setBackgroundColor(Color.TRANSPARENT)
                pickCheckWebview = webView
                webView
            }
        },
        update = remember(viewModel, url) {
            { webView: WebView ->
                "PicCheckWebView: Update block executed. showPicWebView=${viewModel.showPicWebView.value}".logD()
                // Reading showPicWebView here makes this block rerun each time it toggles.
                if (viewModel.showPicWebView.value) {
                    // Comparing the URL first avoids restarting the page on every rerun while it
                    // is shown.
                    if (webView.url != url) {
                        webView.loadUrl(url)
                        "PicCheckWebView: WebView is now visible and loading URL: $url".logD()
                    }
                    if (webView.visibility != View.VISIBLE) {
                        webView.visibility = View.VISIBLE
                        "PicCheckWebView: WebView visibility set to VISIBLE.".logD()
                    }
                } else {
                    // Blanking the page means the next show sees a different URL and loads a fresh
                    // check.
                    if (webView.url != "about:blank") {
                        webView.loadUrl("about:blank")
                        "PicCheckWebView: WebView loading about:blank to clear content.".logD()
                    }
                    if (webView.visibility != View.GONE) {
                        webView.visibility = View.GONE
                        "PicCheckWebView: WebView visibility set to GONE.".logD()
                    }
                }
            }
        }
    )
}

@Composable
fun DestoryPicCheckWebView(url: String) {
    val viewModel: LoginViewModel = viewModel()
    val coroutineScope = rememberCoroutineScope()
    "viewModel.showPicWebView.value ${viewModel.showPicWebView.value}".logD()
    val modifier = if (viewModel.showPicWebView.value) {
        Modifier.fillMaxSize()
    } else {
        // A zero size keeps this WebView attached while it is hidden.
        Modifier.size(0.dp, 0.dp)
    }
    AndroidView(
        modifier = modifier,
        factory = remember(viewModel, coroutineScope, url) {
            { context: Context ->
                val webView = WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                val jsBridge = JsBridge()
                jsBridge.verification_ready = {
                    viewModel.verification_ready = true
                    viewModel.showLoading.value = false
                    if (viewModel.hasClickSend) {
                        viewModel.showPicWebView.value = true
                    }
                }
                jsBridge.verification_close = {
                    viewModel.verification_ready = false
                    viewModel.hasClickSend = false
                    viewModel.showPicWebView.value = false
                    coroutineScope.launch {
                        // Closing reloads the page instead of destroying it, so the same WebView
                        // is ready for the next attempt.
                        webView.loadUrl(url)
                    }
                }
                jsBridge.verification_success = { json ->
                    viewModel.showPicWebView.value = true
                    try {
                        val data = Gson().fromJson(json, PicCheckData::class.java)
                        viewModel.setPicValue(data!!)
                    } catch (e: Exception) {
                        e.toString().logD()
                    }
                    "viewModel.hasClickSend ${viewModel.hasClickSend}".logD()
                    if (viewModel.hasClickSend) {
                        // Sends the logout code to the phone number currently entered.
                        viewModel.sendLogoutCode(viewModel.inputPhone.value)
                    }
                    viewModel.showPicWebView.value = false
                }
                webView.init(jsBridge)
                webView.webChromeClient = object : WebChromeClient() {}
                webView.setBackgroundColor(Color.TRANSPARENT)
                webView
            }
        },
        update = remember(url) {
            { webView: WebView -> webView.loadUrl(url) }
        }
    )
}
