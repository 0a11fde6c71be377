/*
 * Returns the cache size as the formatted string that CacheUtils produces for the given context.
 */
package com.quatator.route.ui

import android.content.Context
import com.quatator.route.util.CacheUtils

/**
 * 获取缓存大小
 */
suspend fun settingPageCacheSize(context: Context): String {
    return CacheUtils.getFormattedCacheSize(context)
}
