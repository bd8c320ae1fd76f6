/*
 * Measures and empties the internal cache directory and, on API 26+, the app's external files
 * directory, and formats byte counts for display. The public functions recurse through helpers and
 * return 0 or false instead of throwing.
 */
package com.mivetec.hub.utils

import android.content.Context
import android.os.Build

import java.io.File

/**
 * 获取应用缓存大小（字节数）
 */
fun getCacheSize(context: Context): Long {
    // Any exception discards the partial sum and yields 0.
    return try {
        var cacheSize = 0L
        val cacheDir = context.cacheDir
        if (cacheDir.exists() && cacheDir.isDirectory) {
            cacheSize += getDirectorySize(cacheDir)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // May be null when external storage is unavailable; then only internal size is
            // counted.
            val externalCacheDir = context.getExternalFilesDir(null)
            externalCacheDir?.let {
                if (it.exists() && it.isDirectory) {
                    cacheSize += getDirectorySize(it)
                }
            }
        }
        cacheSize
    } catch (e: Exception) {
        0L
    }
}

/**
 * Depth-first sum of file lengths; a null listFiles result adds nothing.
 */
private fun getDirectorySize(dir: File): Long {
    var size = 0L
    if (dir.exists() && dir.isDirectory) {
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                size += if (file.isDirectory) {
                    getDirectorySize(file)
                } else {
                    file.length()
                }
            }
        }
    }
    return size
}

/**
 * 清除缓存
 * @param context Context
 * @return 清除是否成功
 */
fun clearCache(context: Context): Boolean {
    return try {
        val cacheDir = context.cacheDir
        deleteDirectoryContents(cacheDir)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val externalCacheDir = context.getExternalFilesDir(null)
            externalCacheDir?.let {
                deleteDirectoryContents(it)
            }
        }
        // True even when single deletions failed, since the helper ignores them.
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * Empties subdirectories before deleting them, as File.delete removes only empty directories; dir
 * itself is kept.
 */
private fun deleteDirectoryContents(dir: File) {
    if (dir.exists() && dir.isDirectory) {
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                try {
                    if (file.isDirectory) {
                        deleteDirectoryContents(file)
                        file.delete()
                    } else {
                        file.delete()
                    }
                } catch (e: Exception) {
                    //无视删除报错
                }
            }
        }
    }
}

/**
 * 格式化缓存大小
 * @param cacheBytes 缓存字节数
 * @return 格式化的字符串（如 "10.50 MB"）
 */
fun formatCacheSize(cacheBytes: Long): String {
    // Example: 1536 bytes is below 1048576, giving 1536 / 1024.0 = "1.50 KB".
    return when {
        cacheBytes < 1024 -> "$cacheBytes B"
        cacheBytes < 1024 * 1024 -> "${"%.2f".format(cacheBytes / 1024.0)} KB"
        cacheBytes < 1024 * 1024 * 1024 -> "${"%.2f".format(cacheBytes / (1024.0 * 1024.0))} MB"
        else -> "${"%.2f".format(cacheBytes / (1024.0 * 1024.0 * 1024.0))} GB"
    }
}
