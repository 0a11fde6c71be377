/*
 * Downloads a file from url into route.apk in the app's files directory and relays each
 * DownloadUtil callback, with logging, to the caller's listener.
 */
package com.quatator.route

import com.quatator.route.util.DownloadUtil
import com.quatator.route.util.logD

fun downloadFile(url: String, listener: DownloadListener) {
    logD("url=$url")
    DownloadUtil.download(
        url,
        App.CONTEXT.filesDir.absolutePath + "/route.apk",
        object : DownloadListener() {
            override fun onStart() {
                listener.onStart()
            }

            override fun onProgress(progress: Int, size: Long) {
                logD("progress=$progress")
                // The size argument is not passed on, so the caller's listener always receives 0
                // for it.
                listener.onProgress(progress, 0)
            }

            override fun onFinish(path: String) {
                logD("path=$path")
                listener.onFinish(path)
            }

            override fun onFail(e: Throwable) {
                e.message?.let { logD(it) }
                listener.onFail(e)
            }
        })
}
