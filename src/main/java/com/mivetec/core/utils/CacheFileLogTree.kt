/*
 * Timber tree that appends formatted log lines to a per-day text file in the app cache's log
 * subdirectory. The log method formats the line on the calling thread. A coroutine on the IO
 * dispatcher then resolves the file, deletes and recreates it once it passes the size cap, and
 * appends the line. The SupervisorJob keeps one failed write from cancelling the later ones in the
 * same scope.
 */
package com.mivetec.core.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class CacheFileLogTree(val context: Context): Timber.Tree() {
    companion object {
        /**
         * Builds one entry as bracketed time, level and tag followed by the message. A null tag
         * becomes NULL_TAG, and a throwable adds its stack trace on the following line.
         */
        fun formatLogLine(time: String, level: String, tag: String?, message: String, throwable: Throwable?): String {
            val sb = StringBuilder()
            sb.append("[").append(time).append("]")
            sb.append(" [").append(level).append("]")
            sb.append(" [").append(tag ?: "NULL_TAG").append("]")
            sb.append(" ").append(message).append("\n")
            throwable?.let {
                sb.append("Exception Stack: ").append(Log.getStackTraceString(it)).append("\n")
            }
            return sb.toString()
        }
    }
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob()) // 创建协程作用域
    private val maxFileSize = 10 * 1024 * 1024L // 10MB
    private val fileDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val lineTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val levelStr = when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
        // The timestamp is taken before launching, so it reflects when log was called rather than
        // when the write runs.
        val timeStr = lineTimeFormat.format(Date())
        val logLine = formatLogLine(time = timeStr, level = levelStr, tag = tag, message = message, throwable = t)
        scope.launch(Dispatchers.IO) {
            withContext(Dispatchers.IO) {
                val logFile = getOrCreateLogFile() ?: return@withContext
                // --- 检查文件大小，超过10MB则删除旧文件重建 ---
                val currentLogFile = if (logFile.length() > maxFileSize) {
                    // If deletion fails, writing continues into the oversized file.
                    if (logFile.delete()) {
                        // Recreates an empty file with the same name; if that fails, this line is
                        // dropped.
                        getOrCreateLogFile() ?: return@withContext
                    } else {
                        logFile
                    }
                } else logFile
                try {
                    // Opens in append mode and closes the writer after each line; IO failures are
                    // only reported to Logcat.
                    FileWriter(currentLogFile, true).use { writer ->
                        writer.write(logLine)
                        writer.flush()
                    }
                } catch (e: IOException) {
                    Log.e("CacheFileLogTree", "Failed to write log to cache file", e)
                }
            }
        }
    }

    //在缓存目录的log子目录下创建或获取(如果存在)今日日志文件,返回文件对象,创建失败返回null
    private fun getOrCreateLogFile(): File? {
        val cacheDir = File(context.cacheDir, "log")
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e("CacheFileLogTree", "Failed to create cache directory: ${cacheDir.absolutePath}")
            return null
        }
        // The name follows the calendar day, so each day starts a new file.
        val date = fileDateFormat.format(Date())
        val fileName = "${date}_log.txt"
        val logFile = File(cacheDir, fileName)
        if (!logFile.exists()) {
            try {
                if (!logFile.createNewFile()) {
                    Log.e("CacheFileLogTree", "Failed to create log file: ${logFile.absolutePath}")
                    return null
                }
            } catch (e: IOException) {
                Log.e("CacheFileLogTree", "Error creating log file", e)
                return null
            }
        }
        return logFile
    }
}
