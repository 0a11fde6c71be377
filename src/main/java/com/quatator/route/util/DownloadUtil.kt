/*
 * Downloads a URL to a local file and reports start, progress, finish or failure to a
 * DownloadListener. It also builds per-id directory paths under the app's files directory, and
 * requests storage permissions through PermissionX. download builds a Retrofit client and stores
 * the call in the top-level downloadCall. When the response arrives, writeResponseToDisk checks
 * the body and passes it to writeFileFromIS, which streams it to disk. All callbacks share one
 * executor thread.
 */
package com.quatator.route.util

import android.Manifest
import android.app.Notification
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.quatator.route.App
import com.quatator.route.DownloadListener
import com.quatator.route.base.BaseRetrofitClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Holds the most recent call started by download; each new download replaces it, so only the
 * latest call is reachable here.
 */
var downloadCall: Call<ResponseBody>? = null

object DownloadUtil {

    val DOWNLOAD_NOTIFICATION_ID = 12312311
    val notificationChannelId = "8181011_id"


    val downloadPageDeeplink = "tm://download"


    var notification: Notification? = null
    /**
     * A single thread serves every download's callbacks, so the disk writes and listener calls of
     * two downloads run one after the other, never at the same time.
     */
    private val callbackExecutor = Executors.newSingleThreadExecutor()
    interface DownloadService {

        @Streaming
        @GET
        fun download(@Url url: String?): Call<ResponseBody>

        @Streaming
        @GET
        fun download(@Header("Range") header: String, @Url url: String): Call<ResponseBody>
    }


    /**
     * path is the full target file path, not a directory; it is handed straight to File in
     * writeResponseToDisk.
     */
    fun download(url: String?, path: String, downloadListener: DownloadListener,range:String="bytes=0-") {
        // Callbacks run on one shared single-thread executor, not the main thread, so the disk
        // write and every listener call happen off the UI thread.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.download-host.example")
            .client(OkHttpClient.Builder().addInterceptor(BaseRetrofitClient.stubHostInterceptor).build())
            .callbackExecutor(callbackExecutor)
            .build()


        // The call is stored before it is enqueued, so the in-flight request is reachable through
        // downloadCall while it runs.
        downloadCall = retrofit.create(DownloadService::class.java).download(url)
        downloadCall?.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Connection errors and other transport failures arrive here; HTTP error statuses
                // go through onResponse instead.
                downloadListener.onFail(t)
            }

            // Retrofit calls this for every HTTP status; for non-2xx codes body() is null and
            // writeResponseToDisk reports the failure.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                writeResponseToDisk(path, response, downloadListener)
            }
        })

    }

    /**
     * Builds the same path as the Int? overload, e.g. id 7 gives filesDir/downloadGame/7.
     */
    fun getUnzipDir(id: String): String {
        return "${App.CONTEXT.filesDir.absolutePath}/downloadGame/${id}"
    }
    /**
     * A null id is written by the string template as "null", giving filesDir/downloadGame/null.
     */
    fun getUnzipDir(id: Int?): String {
        return "${App.CONTEXT.filesDir.absolutePath}/downloadGame/${id}"
    }

    /**
     * A non-null body means a successful status; otherwise the listener gets an HttpException
     * built from the response, which carries its status code. contentLength is -1 when the server
     * sends no length, and that skips the progress updates.
     */
    internal fun writeResponseToDisk(path: String, response: Response<ResponseBody>, downloadListener: DownloadListener) {
        if (response.body() != null) {
            logD("download  totle response.body()!!.contentLength() : ${response.body()!!.contentLength()}")
            val f = File(path)
            val input = response.body()!!.byteStream()
            writeFileFromIS(f, input, response.body()!!.contentLength(), downloadListener)
        } else {
            downloadListener.onFail(HttpException(response))
        }
    }

    /**
     * 把输入流里面的内容写到文件中
     *
     * @param file 输出文件
     * @param inputStream 输入流
     */
    private fun writeFileFromIS(file: File, inputStream: InputStream, totalLength: Long, downloadListener: DownloadListener) {
        // onStart fires before the file is created, so a listener can see onStart followed
        // directly by onFail.
        downloadListener.onStart()
        //创建文件
        if (!file.exists()) {
            if (!file.parentFile.exists()) file.parentFile.mkdir()
            try {
                file.createNewFile()
                // With ownerOnly set to false, read, write and execute are granted to every user,
                // not only the owner.
                file.setReadable(true, false)
                file.setWritable(true, false)
                file.setExecutable(true, false)
            } catch (e: IOException) {
                e.printStackTrace()
                downloadListener.onFail(e)
                // The stream is closed here because this early return skips the finally block
                // below.
                inputStream.close()
                return
            }
        }

        var os: OutputStream? = null
        try {
            // FileOutputStream truncates an existing file, so earlier content at path is replaced
            // from the start.
            os = BufferedOutputStream(FileOutputStream(file))
            val data = ByteArray(sBufferSize)
            var len: Int
            var total: Long = 0
            while (inputStream.read(data, 0, sBufferSize).also { len = it } != -1) {
                os.write(data, 0, len)
                total += len
                // Multiplying before dividing keeps precision, e.g. 4096 * 100 / 8192 = 50. This
                // is called once per chunk when the length is known, and the second argument is
                // always 0.
                if (totalLength > 0) downloadListener.onProgress((total * 100 / totalLength).toInt(), 0)
            }
            // Reached only when read returned -1 without an IOException; the streams are closed
            // afterwards in finally.
            downloadListener.onFinish(file.absolutePath)
        } catch (e: IOException) {
            e.printStackTrace()
            // A failure in the middle of the stream leaves the bytes already written in the file.
            downloadListener.onFail(e)
        } finally {
            // Each close has its own try, so a failing input close still lets the output stream be
            // closed.
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Used both as the buffer length and as the most bytes asked for in each read call.
     */
    private val sBufferSize = 8192

    /**
     * Starts no download itself: it only asks for the two storage permissions and then runs one of
     * the given blocks.
     */
    fun requestPermissionAndDownload(activity: FragmentActivity, allGrantedBlock: (() -> Unit)? = null, notAllGranted: (() -> Unit)? = null) {

        PermissionX.init(activity)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onForwardToSettings { _, _ ->
            }
            .request { allGranted, grantedList, deniedList ->

                if (allGranted) {
                    // allGranted is true only when both permissions are granted; any denial runs
                    // notAllGranted instead.
                    allGrantedBlock?.invoke()
                } else {
                    notAllGranted?.invoke()

                }
            }
    }

}
