/*
 * Measures, formats and deletes the app's internal and external cache directories. Size queries
 * walk each directory tree recursively and sum file lengths. Clear calls delete everything under
 * each cache root but keep the root itself. A missing external cache directory counts as zero
 * bytes, and clearing it then reports false.
 */
package com.quatator.route.util

import android.content.Context
import java.io.File
import kotlin.math.pow

object CacheUtils {

    /**
     * 获取内部缓存目录大小
     */
    fun getInternalCacheSize(context: Context): Long {
        return getDirectorySize(context.cacheDir)
    }

    /**
     * 获取外部缓存目录大小
     */
    fun getExternalCacheSize(context: Context): Long {
        // A null external cache directory gives 0 rather than an error.
        return context.externalCacheDir?.let { getDirectorySize(it) } ?: 0L
    }

    /**
     * 获取总缓存大小
     */
    fun getTotalCacheSize(context: Context): Long {
        return getInternalCacheSize(context) + getExternalCacheSize(context)
    }

    /**
     * 递归计算目录大小
     */
    private fun getDirectorySize(dir: File?): Long {
        var size: Long = 0
        // A path that is missing or is a plain file counts as 0, and a null listing is skipped.
        if (dir != null && dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            files?.forEach { file ->
                size += if (file.isFile) {
                    file.length()
                } else {
                    getDirectorySize(file)
                }
            }
        }
        return size
    }

    /**
     * 格式化缓存大小显示
     */
    fun getFormattedCacheSize(context: Context): String {
        val totalSize = getTotalCacheSize(context)
        return formatSize(totalSize)
    }

    /**
     * 格式化大小单位
     */
    fun formatSize(size: Long): String {
        if (size <= 0) return "0 B"

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The unit index is the whole part of the size's log base 1024; for example, 1536 gives
        // about 1.06, so index 1, and the result is 1536 / 1024 = "1.5 KB".
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()

        return String.format("%.1f %s", size / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * 清理内部缓存
     */
    fun clearInternalCache(context: Context): Boolean {
        return deleteDirContents(context.cacheDir)
    }

    /**
     * 清理外部缓存
     */
    fun clearExternalCache(context: Context): Boolean {
        return context.externalCacheDir?.let { deleteDirContents(it) } ?: false
    }

    /**
     * 清理全部缓存
     */
    fun clearAllCache(context: Context): Boolean {
        val internalCleared = clearInternalCache(context)
        val externalCleared = clearExternalCache(context)
        // Both clears run before this test, so a failure on one side does not skip the other; a
        // missing external directory does not count as a failure.
        return internalCleared && (context.externalCacheDir == null || externalCleared)
    }

    /**
     * 删除目录下的所有内容
     */
    private fun deleteDirContents(dir: File?): Boolean {
        if (dir == null || !dir.exists() || !dir.isDirectory) return false

        var success = true
        val files = dir.listFiles()
        files?.forEach { file ->
            val deleted = if (file.isDirectory) deleteDir(file) else file.delete()
            // Deletion keeps going after a failed entry, and only the overall result records the
            // failure.
            if (!deleted) success = false
        }
        return success
    }

    /**
     * 删除目录
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir == null) return false
        if (dir.isDirectory) {
            val children = dir.list()
            children?.forEach { child ->
                if (!deleteDir(File(dir, child))) return false
            }
        }
        // Also handles plain files, since the directory branch is skipped for them.
        return dir.delete()
    }

}
