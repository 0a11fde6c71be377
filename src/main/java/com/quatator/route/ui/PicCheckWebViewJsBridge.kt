package com.quatator.route.ui

// JS 桥接回调中启动的协程，不做任何处理
suspend fun picCheckWebViewJsBridge() {
}
