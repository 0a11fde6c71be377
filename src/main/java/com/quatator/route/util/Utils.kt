/*
 * Collects shared helpers: logging under one tag, toasts that can be called from any thread, MD5
 * hex, app and device info, file-size text, Gson JSON, and event uploads that run on an IO
 * coroutine without being awaited.
 */
package com.quatator.route.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.quatator.route.App
import kotlinx.coroutines.launch

private const val TAG = "route"

/** Debug log under one tag. */
fun logD(msg: String) {
    Log.d(TAG, msg)
}

/** Shows [msg] as a toast, on the main thread whatever thread calls it. */
fun toast(msg: String, long: Boolean = false) {
    val show = {
        Toast.makeText(App.CONTEXT, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
    // Off the main thread the toast is posted to the main looper instead of being shown directly.
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post(show)
}

/**
 * The top-level toast(String, Boolean) and this extension compile to the same JVM signature, so
 * one of them needs a distinct JVM name. The same holds for md5 and toJsonString below.
 */
@JvmName("toastString")
fun String.toast(long: Boolean = false) = toast(this, long)

/** Lower-case hex MD5 of the string's UTF-8 bytes. */
fun md5(str: String): String =
    java.security.MessageDigest.getInstance("MD5").digest(str.toByteArray())
        .joinToString("") { "%02x".format(it) }

@JvmName("md5String")
fun String.md5(): String = md5(this)

/** The app's version name. */
val versionName: String
    get() = App.CONTEXT.packageManager.getPackageInfo(App.CONTEXT.packageName, 0).versionName ?: ""

/** The device's Android id, which stands for its MAC in requests. */
val androidId: String
    get() = android.provider.Settings.Secure.getString(
        App.CONTEXT.contentResolver, android.provider.Settings.Secure.ANDROID_ID
    ) ?: ""

/** The Android release, e.g. "15". */
val systemVersion: String
    get() = android.os.Build.VERSION.RELEASE ?: ""


/** The app's version code, compared with the server's build numbers. */
val version: Int
    get() = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(
        App.CONTEXT.packageManager.getPackageInfo(App.CONTEXT.packageName, 0)
    ).toInt()

/** [size] bytes as KB, MB or GB counted in steps of [unit], one decimal, e.g. "12.5KB". */
fun getFormatFileSize(size: Long, unit: Int): String {
    // size divided by unit is the KB value. With unit 1024, 12800 gives 12.5, so "12.5KB"; 5242880
    // gives 5120, which is not below 1024 but is below 1048576, so "5.0MB". Locale.ROOT keeps a
    // dot as the decimal sign.
    val kb = size.toDouble() / unit
    return when {
        kb < unit -> String.format(java.util.Locale.ROOT, "%.1fKB", kb)
        kb < unit.toDouble() * unit -> String.format(java.util.Locale.ROOT, "%.1fMB", kb / unit)
        else -> String.format(java.util.Locale.ROOT, "%.1fGB", kb / unit / unit)
    }
}

/** The value as JSON (Gson). */
fun Any?.toJsonString(): String = com.google.gson.Gson().toJson(this)

@JvmName("toJsonStringOf")
fun toJsonString(value: Any?): String = value.toJsonString()

/** Reports an event with its parameters to the data API (sensorUpload); the app does not wait. */
fun addSensorsEventV2(eventName: String, params: Map<String, Any?>) {
    addBuriedPointEventV2(eventName, params.toJsonString())
}

/** Reports an event whose parameters are already JSON to the data API (sensorUpload). */
fun addBuriedPointEventV2(eventName: String, paramsJson: String) {
    // Each call starts its own unscoped IO coroutine, so uploads outlive the caller and run
    // concurrently; runCatching turns any failure into a log line.
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
        runCatching {
            com.quatator.route.base.AppClient.service.sensorUpload(
                com.quatator.route.mode.UploadSensorData(eventName, paramsJson)
            )
        }.onFailure { logD("sensorUpload $eventName failed: ${it.message}") }
    }
}
