package com.quatator.route.util

/**
 * 支付结果 回调js 方法
 */
var jsPayCallBack: String = ""
