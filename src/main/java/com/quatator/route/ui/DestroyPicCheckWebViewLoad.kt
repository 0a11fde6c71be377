/*
 * Loads a URL into a WebView from any coroutine, suspending the caller until loadUrl returns on
 * the main dispatcher.
 */
package com.quatator.route.ui

import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 切换到主线程加载页面
suspend fun destroyPicCheckWebViewLoad(webView: WebView, url: String) {
    // WebView calls must run on the UI thread, hence Main.
    withContext(Dispatchers.Main) {
        webView.loadUrl(url)
    }
}
