/*
 * Drives an in-app APK update for a Compose screen: updateApk starts downloadFile and maps its
 * callbacks onto downloadProgressState, installing the APK and sending an "Update_process"
 * analytics event when it finishes or fails. getDownloadSpeed runs a separate polling loop that
 * measures how fast route.apk under filesDir grows and writes the rate into speedTextStr. The two
 * share only that file path.
 */
package com.quatator.route

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.getFormatFileSize
import com.quatator.route.util.logD
import com.quatator.route.util.version
import kotlinx.coroutines.delay

class DownloadViewModel : BaseGameViewModel() {
    companion object {
        const val DOWNLOAD_START = 200
        const val DOWNLOAD_SUCCESS = 300
        const val DOWNLOAD_FAIL = 400
        /**
         * The status codes 200, 300 and 400 fall outside 0..100, so one Int state can hold either
         * a percentage or a status without clashing.
         */
        val DOWNLOAD_PROGRESS = 0..100
    }


    /**
     * -1 means no download has started yet.
     */
    val downloadProgressState = mutableStateOf(-1)
    var speedTextStr = mutableStateOf("0.0KB/s")

    //当前选择标签
    val chooseTab = mutableStateOf(1)


    fun updateApk(url: String?) {
        // After a finished download, a later call installs from the fixed path instead of
        // downloading again.
        if (downloadProgressState.value == DOWNLOAD_SUCCESS) {
            AppUtils.installApp(App.CONTEXT.filesDir.absolutePath + "/route.apk")
        } else {
            downloadProgressState.value = DOWNLOAD_START
            url?.let {
                downloadFile(it, object : DownloadListener() {
                    override fun onStart() {
                        super.onStart()
                        downloadProgressState.value = DOWNLOAD_START
                    }

                    override fun onProgress(progress: Int, size: Long) {
                        super.onProgress(progress, 0)
                        downloadProgressState.value = progress
                    }

                    override fun onFinish(path: String) {
                        super.onFinish(path)
                        downloadProgressState.value = DOWNLOAD_SUCCESS
                        AppUtils.installApp(path)
                        addSensorsEventV2("Update_process",
                            mapOf("result" to "1",
                                "localversion" to version.toString()))
                    }

                    // Result "2" marks failure, against "1" on success.
                    override fun onFail(e: Throwable) {
                        super.onFail(e)
                        addSensorsEventV2("Update_process",
                            mapOf("result" to "2",
                                "errorcode" to e.message.toString(),
                                "localversion" to version.toString()))
                        e.message?.let {
                            logD(it)
                        }
                        downloadProgressState.value = DOWNLOAD_FAIL
                    }
                })
            }


        }
    }


    fun getDownloadSpeed() {
        var beforeSize = 0.toLong()
        var nowSize = 0.toLong()
        launch {

            delay(500)
            // The loop has no exit and stops only when its coroutine is cancelled.
            while (true) {
                nowSize = FileUtils
                    .getFileByPath(App.CONTEXT.filesDir.absolutePath + "/route.apk")
                    ?.let { it.length() } ?: 0.toLong()
                speedTextStr.value =
                    getFormatFileSize((nowSize - beforeSize) * 2, 1024).toString() + "/s"
                if (nowSize != beforeSize) {
                    beforeSize = nowSize
                }
                delay(500)
            }
        }
    }


}
