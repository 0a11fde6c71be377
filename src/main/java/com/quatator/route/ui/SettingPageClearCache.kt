/*
 * Hands cache clearing to CacheUtils and returns its Boolean result to the caller unchanged.
 */
package com.quatator.route.ui

import android.content.Context
import com.quatator.route.util.CacheUtils

/**
 * 清除所有缓存
 */
suspend fun settingPageClearCache(context: Context): Boolean {
    return CacheUtils.clearAllCache(context)
}
