/*
 * Switches to the main dispatcher, runs an empty block, then returns.
 */
package com.quatator.route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdateTask(error: String) {
    // 切回主线程，不做其他处理
    withContext(Dispatchers.Main) {

    }
}
