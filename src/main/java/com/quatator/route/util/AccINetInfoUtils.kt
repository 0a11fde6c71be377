/*
 * Parses a nullable JSON string into AccINetInfoData with Gson, and returns null for null, blank
 * or unparsable input.
 */
package com.quatator.route.util

import com.google.gson.Gson
import com.quatator.route.mode.AccINetInfoData

/**
 * 加速结果 msg 中的网络信息 JSON（avg/loss/rate），解析失败或为空时为 null
 */
fun String?.parseAccINetInfoData(): AccINetInfoData? =
    if (isNullOrBlank()) null else try {
        Gson().fromJson(this, AccINetInfoData::class.java)
    } catch (e: Exception) {
        null
    }
