/*
 * Opens web pages inside the app's Compose navigation, where each page gets its own WebView
 * configured for JavaScript, a native bridge and payment or app-link schemes. goWebView
 * URL-encodes a link into a "webView/…" route, and one of the two page composables hosts AkWebView
 * under an optional app bar and a progress bar. AkWebView builds the WebView, stores it in the
 * top-level mWebView and reports load progress and page title through the MutableState values it
 * is given. Image picks from the page pass through the shared fileUploadCallback to a Matisse
 * launcher and back. WebView.init applies the settings, the bridge and the URL routing that
 * decides which links stay in the view.
 */
package com.quatator.route.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.blankj.utilcode.util.ActivityUtils
import com.google.accompanist.insets.statusBarsPadding
import com.quatator.route.MainActivity
import com.quatator.route.util.BasicBottomSheetContentPageView
import com.quatator.route.util.JsBridge
import com.quatator.route.util.UserInfo
import com.quatator.route.util.goHomePage
import com.quatator.route.util.goOutWebView
import com.quatator.route.util.addBuriedPointEventV2
import com.quatator.route.util.logD
import com.quatator.route.util.toJsonString
import github.leavesczy.matisse.CoilImageEngine
import github.leavesczy.matisse.Matisse
import github.leavesczy.matisse.MatisseContract
import github.leavesczy.matisse.MediaType
import java.net.URISyntaxException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Top-level reference to the most recently built WebView; AkWebView's factory replaces it each
 * time, and WebViewPage hands it to AppBar.
 */
var mWebView: WebView?=null
/**
 * The default argument dereferences MainActivity.appNavController with !!, so it must already be
 * set when no controller is passed.
 */
fun goWebView(navController: NavController= MainActivity.appNavController!!, url:String, islaunchSingleTop:Boolean=true){
    val encode:String =(URLEncoder.encode(url, StandardCharsets.UTF_8.toString()))
    navController.navigate("webView/${encode}") {
        launchSingleTop=islaunchSingleTop
    }
}

@Composable
fun WebViewPage(mUrl:String){
    val progress = remember { mutableStateOf(0f) }
    val title = remember { mutableStateOf("") }
    // The sheet slot is the only difference from WebViewPageNoAppbar apart from the app bar
    // itself.
    BasicBottomSheetContentPageView(sheetContent = WebViewSlots.webViewSheetContentFirst){ bs ->
        Column(
            Modifier
                .fillMaxSize(),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // The bar title follows the page's title through the title state that AkWebView
            // updates.
            AppBar(title.value, Color.Transparent, webView = mWebView) {
                IconButton({ goHomePage() }) { Icon(Icons.Default.Home, null) }
            }
            // AkWebView scales progress to 0..1, so the bar disappears once a load reaches 100.
            if (progress.value<1f) LinearProgressIndicator(progress.value, Modifier
                .fillMaxWidth()
                .height(2.dp))
            AkWebView(mUrl,progress,title)
        }
    }
}

@Composable
fun WebViewPageNoAppbar(mUrl:String){
    val progress = remember { mutableStateOf(0f) }
    val title = remember { mutableStateOf("") }
    BasicBottomSheetContentPageView(sheetContent = WebViewSlots.webViewSheetContentSecond){ bs ->
        Column(
            Modifier
                .fillMaxSize(),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // With no app bar, this spacer keeps the page below the status bar.
            Spacer(Modifier.statusBarsPadding())
            if (progress.value<1f) LinearProgressIndicator(progress.value, Modifier
                .fillMaxWidth()
                .height(2.dp))
            AkWebView(mUrl,progress,title)
        }
    }
}

/**
 * Single shared slot that connects onShowFileChooser to the launcher result; a newer chooser
 * request overwrites an older one.
 */
var fileUploadCallback: ValueCallback<Array<Uri>>? = null

/**
 * webview 组件
 */
@Composable
fun AkWebView(mUrl:String,progress:MutableState<Float>?=null,webViewTitle:MutableState<String>?=null){
    val context = LocalContext.current
    val web = remember { WebView(context) }

    // Matisse's contract returns the picked media list, or null or empty when nothing is chosen.
    val contract = MatisseContract()
    val launcher = rememberLauncherForActivityResult(contract = contract) {resources ->
        if (resources.isNullOrEmpty()) {
            // Passing null tells the page that the chooser ended without a file, which lets a
            // later file input open the chooser again.
            fileUploadCallback?.onReceiveValue(null)
        } else {
            // Only the content URIs go back to the page, up to the three that the picker allows.
            fileUploadCallback?.onReceiveValue(resources.map { it.uri }.toTypedArray())
        }
    }
    // imePadding shrinks the view when the soft keyboard opens, so focused inputs are not hidden.
    AndroidView(modifier = Modifier
        .fillMaxSize()
        .imePadding(), // 键盘自动顶起
        factory = { _ ->
        MainActivity.mainActivity!!.run {
            // The view is built on MainActivity rather than the composition context, and it is
            // also published through mWebView.
            mWebView= WebView(this).apply {
                layoutParams = ViewGroup.LayoutParams(-1, -1)
                // init runs first, which sets the WebViewClient; the chrome client below is added
                // alongside it and does not replace it.
                init(JsBridge())
                webChromeClient =object :WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        try {
                            // The callback is stored before the picker launches, because the
                            // launcher result reads it later.
                            fileUploadCallback = filePathCallback

                            val matisse = Matisse(
                                maxSelectable = 3,
                                imageEngine = CoilImageEngine(),
                                mediaType = MediaType.ImageOnly,
                            )
                            launcher.launch(matisse)
                        } catch (e: Throwable) {
                            logD("onFailure : " + e.message)
                        }
                        // Returning true tells WebView that this code owns filePathCallback, even
                        // when launching fails and only a log line is written.
                        return true
                    }

                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        // WebView reports whole percentages, so 45 becomes 0.45f and 100 becomes
                        // 1f.
                        progress?.value = newProgress/100f
                        super.onProgressChanged(view, newProgress)
                    }

                    override fun onReceivedTitle(view: WebView?, title_: String?) {
                        super.onReceivedTitle(view, title_)
                        // Null or empty titles are ignored, so the previous title stays on screen.
                        if (!title_.isNullOrEmpty()){
                            webViewTitle?.value = title_
                        }
                    }

                    override fun onJsAlert(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        result: JsResult?
                    ): Boolean {
                        return super.onJsAlert(view, url, message, result)
                    }

                    // Returning true marks console messages as handled, so page console output is
                    // not passed on to the default handler.
                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        return true
                    }
                }
                // Each new view starts with no back history and an empty cache; WebView's cache is
                // per application, so this clears it for every WebView.
                clearHistory()
                clearCache(true)
                // The builder keeps the URL's existing query, so parameters appended below add to
                // it.
                val queryUrl = try {
                    Uri.parse(mUrl).buildUpon()
                } catch (e: Exception) {
                    Uri.Builder().path(mUrl)
                }
                // 登录参数只带给应用自己的站点
                if (UserInfo.isLogin && isAppHost(mUrl)) {
                    queryUrl.appendQueryParameter("userId", UserInfo.userId.toString())
                    queryUrl.appendQueryParameter("mobile_token", UserInfo.token)
                }
                val url = queryUrl.build().toString()
                loadUrl(url)
            }
            // The factory must return the view itself; the run block's value is the freshly
            // assigned mWebView.
            return@run mWebView!!
        }
    })
}

/**
 * 可添加桥接
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
fun WebView.init(bridge: JsBridge = JsBridge()) {
    // Settings are applied before the bridge and client, so they are in place for the first
    // loadUrl.
    settings.apply {
        cacheMode = WebSettings.LOAD_DEFAULT
        //支持js
        javaScriptEnabled = true
        //将图片调整到适合WebView的大小
        useWideViewPort = true
        loadWithOverviewMode = true
        //是否支持手势缩放
        setSupportZoom(false)

        builtInZoomControls = true //设置显示缩放按钮
        setAllowFileAccess(true) // 启用或禁用 WebView 访问文件数据
        domStorageEnabled = true
        javaScriptCanOpenWindowsAutomatically = true
        loadsImagesAutomatically = true
        displayZoomControls = false
        defaultTextEncodingName = "utf-8"
        pluginState = WebSettings.PluginState.ON
        // Appends a marker to the default user agent, so servers and page scripts can tell
        // requests come from this app.
        userAgentString = "$userAgentString;tm-app"
        // HTTPS pages are not allowed to load plain HTTP subresources.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    // Every page loaded in this view, including third-party pages that stay in it, can call the
    // bridge's interface methods through the global name "yebaoapp".
    addJavascriptInterface(bridge, "yebaoapp")

    webViewClient = object : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Only failures whose URL contains "tencent-verification" are reported, as
            // Captcha_load with isSuccess false.
            if (failingUrl?.contains("tencent-verification") == true) addBuriedPointEventV2("Captcha_load", toJsonString(mapOf("isSuccess" to false)))
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (url?.contains("tencent-verification") == true) addBuriedPointEventV2("Captcha_load", toJsonString(mapOf("isSuccess" to true)))
            // Runs after every finished page, including redirects and pages that do not define the
            // function; the result is discarded.
            view?.evaluateJavascript("invokedWebFunc()") { value -> }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            logD("shouldOverrideUrlLoading url : $url")
            // Returning false lets WebView load a null URL by its own rules.
            if (url == null) return false
            // The intent's component and selector are cleared so that only the action and data
            // choose the target app; the branch then reaches the final return true.
            if (url.startsWith("mqqopensdkapi")) { //QQ支付
                try {
                    val qqIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    qqIntent.component = null
                    qqIntent.selector = null
                    ActivityUtils.startActivity(qqIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (url.startsWith("https://wx.tenpay")) { //微信支付
                // This scheme is reloaded in the same view with an explicit Referer header instead
                // of being left to WebView's default request.
                val extraHeaders = HashMap<String, String>()
                extraHeaders["Referer"] =
                    "https://merchant.example" // or the URL of your home page
                view.loadUrl(url, extraHeaders)
                return true
            } else if (url.startsWith("weixin://")) { //微信
                try {
                    ActivityUtils.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                    return true
                } catch (e: Exception) {
                    // If no app can take the link, false lets WebView attempt the URL itself.
                    return false
                }
            } else if (url.startsWith("alipays:") || url.startsWith("alipay")) { //支付宝
                try {
                    ActivityUtils.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
                } catch (e: Exception) { //若无APP，无法启动页面异常
                }
                // True is returned even when launching failed, so the page never tries to load the
                // scheme URL.
                return true
            } else if (url.startsWith("intent://")) {
                try {
                    val intent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    // CATEGORY_BROWSABLE limits the match to activities that accept links from a
                    // browser.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val resolves = context.packageManager.queryIntentActivities(intent, 0)
                    logD("resolves.size : " + resolves.size)
                    // The intent is started only when some activity resolves it; otherwise the
                    // link is dropped silently.
                    if (resolves.size > 0) {
                        ActivityUtils.startActivity(intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    logD("url error " + e.message)
                    e.printStackTrace()
                    return true
                }
            } else if (url.startsWith("http") && !isAppHost(url) && Uri.parse(url).host != Uri.parse(view.url ?: "").host) { //站外链接交给浏览器，不带桥接
                goOutWebView(url)
            } else { //网页内跳转刷新
                // Same-site and app-host links, plus any scheme not matched above, are reloaded in
                // this view.
                view.loadUrl(url)
            }
            // Every non-null URL is treated as handled here, so WebView never follows a link on
            // its own.
            return true
        }
    }
}

/** 应用自己的站点（*.example） */
private fun isAppHost(url: String) = Uri.parse(url).host?.endsWith(".example") == true
