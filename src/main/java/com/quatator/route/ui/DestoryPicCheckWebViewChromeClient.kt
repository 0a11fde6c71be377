package com.quatator.route.ui

import android.webkit.WebChromeClient

// Destory 页面使用的默认 WebChromeClient
class DestoryPicCheckWebViewChromeClient : WebChromeClient()
