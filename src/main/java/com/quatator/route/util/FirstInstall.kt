package com.quatator.route.util

/**
 * 首次安装：还没记下过版本号（UserInfo.version 仍是默认的 -1；首次安装时 initSdk 会记下）
 */
fun checkIsFirstInstall(): Boolean = UserInfo.version == -1
