/*
 * Holds the fields of a SOCKS5 request, with most defaults read from user, device and app values
 * each time an instance is built.
 */
package com.quatator.route.mode

import com.quatator.route.util.UserInfo
import com.quatator.route.util.androidId
import com.quatator.route.util.systemVersion
import com.quatator.route.util.versionName

/**
 * Node and game fields have no defaults, so callers must pass them, even as null; sign is the only
 * var, so it can be set after construction; startTime is Unix seconds as text.
 */
data class Socks5ReqData(
    val userId: String? = UserInfo.userId,
    val token: String? = UserInfo.token,
    val channelId: String? = "jin",
    val mac: String = androidId,
    val nodeId: Int?,
    val nodeIp: String?,
    val nodeName: String?,
    val nodeMachineId: String?,
    val version: String = versionName,
    val publicIp: String = "127.0.0.1",
    val osVersion: String = systemVersion.toString(),
    val osType: Int = 2,
    val gameId: Int?,
    val gameName: String?,
    val gameAreaId: Int?,
    val mode: Int = 5,
    val appType: Int = 20,
    val userType: Int = 1,
    var sign: String = "",
    val startTime: String = (System.currentTimeMillis() / 1000).toString()
)
