package com.quatator.route.ui

import android.webkit.WebChromeClient

// Destroy 页面使用的默认 WebChromeClient
class DestroyPicCheckWebViewChromeClient : WebChromeClient()
