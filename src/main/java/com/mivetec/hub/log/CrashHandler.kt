/*
 * Replaces the process-wide uncaught exception handler. On a crash it appends the thread, app
 * version, exception and every cause's stack trace to a per-day crash file in the app log
 * directory, then asks Utilcode to relaunch the app. The previous default handler is kept and
 * called only when relaunching throws.
 */
package com.mivetec.hub.log

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.FileUtils
import com.mivetec.hub.utils.AppPath
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 全局崩溃捕获：将未捕获异常详细信息写入日志文件 crash_yyyy-MM-dd.txt，然后重启应用。
 * 通过 [install] 安装。
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    companion object {
        @JvmStatic
        fun install() {
            val handler = CrashHandler()
            // Captured before the replacement so the earlier handler stays reachable as the
            // fallback.
            handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Write failures are swallowed so that a broken log directory still leads to the relaunch
        // step.
        try {
            writeError(t, e)
        } catch (_: Exception) {
        }
        try {
            AppUtils.relaunchApp(true)
        } catch (_: Exception) {
            defaultHandler?.uncaughtException(t, e)
        }
    }

    private fun writeError(t: Thread, e: Throwable) {
        val dir = AppPath.getAppLogDir()
        // The name holds only the day, so every crash on the same day appends to one file.
        val fileDate = dateFormat.format(System.currentTimeMillis())
        val file = File(dir, "crash_$fileDate.txt")
        FileUtils.createOrExistsFile(file)

        val sb = StringBuilder()
        val time = timeFormat.format(System.currentTimeMillis())
        sb.append("crashTime: $time\r\n")
        sb.append("version: ${AppUtils.getAppVersionName()}  code: ${AppUtils.getAppVersionCode()}\r\n")
        sb.append("threadName: ${t.name}\r\n")
        sb.append("${e.javaClass.name} : ${e.message}\r\n")
        for (element in e.stackTrace) {
            sb.append("at  $element\r\n")
        }
        var cause = e.cause
        // Walks the cause chain to its end, giving each cause a "Caused by" header followed by its
        // frames.
        while (cause != null) {
            sb.append("Caused by: ${cause.javaClass.name} : ${cause.message}\r\n")
            for (element in cause.stackTrace) {
                sb.append("at  $element\r\n")
            }
            cause = cause.cause
        }
        sb.append("\r\n\r\n")
        file.appendText(sb.toString())
    }
}
