@file:JvmName("UserInfoKt")

package com.quatator.route.util

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * These states are read once when the file loads and do not follow later UserInfo changes.
 */
val isVip: MutableState<Boolean> = mutableStateOf(UserInfo.isVip)

val isBusiness: MutableState<Boolean> = mutableStateOf(UserInfo.isBusiness)

val deviceLimit: MutableState<Int> = mutableStateOf(UserInfo.device_limit)

val exchangeCoin: MutableState<Int> = mutableStateOf(UserInfo.exchange_coin)
