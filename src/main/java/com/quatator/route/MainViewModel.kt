package com.quatator.route

import androidx.compose.runtime.mutableStateOf
import com.quatator.route.mode.AccListData

val accListData = mutableStateOf(emptyList<AccListData>())

// 是否登录到局域网
val wifiName = mutableStateOf("")

//网络状态-token
var allReady = mutableStateOf(false)

//首页路由index
private val chooseRouterIndexState = mutableStateOf(0)
/**
 * Plain Int accessor over Compose state, so composables that read it recompose when the index
 * changes.
 */
var chooseRouterIndex: Int
    get() = chooseRouterIndexState.value
    set(value) {
        chooseRouterIndexState.value = value
    }

/*
    app强更标签
 */
var showForceUpdate = true

var setIndexOnce = false
