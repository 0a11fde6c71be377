package com.quatator.route.ui

import android.webkit.WebChromeClient

// PicCheck 页面使用的默认 WebChromeClient
class PicCheckWebViewChromeClient : WebChromeClient()
