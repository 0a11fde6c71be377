/*
 * Makes the same CacheUtils call as settingPageCacheSize and returns whatever formatted size it
 * reports at call time.
 */
package com.quatator.route.ui

import android.content.Context
import com.quatator.route.util.CacheUtils

/**
 * 刷新缓存大小
 */
suspend fun settingPageRefreshCacheSize(context: Context): String {
    return CacheUtils.getFormattedCacheSize(context)
}
