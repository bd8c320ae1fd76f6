/*
 * Routes every log call to Logcat and, once privacy consent is recorded, also to Utilcode
 * LogUtils, which init sets up to write only to files in the app log directory. Call init early so
 * file output lands in that directory.
 */
package com.mivetec.hub.log

import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.mivetec.hub.utils.AppPath

/**
 * 日志工具：使用 Utilcode LogUtils 写入本地文件（Log2FileSwitchOn），路径为 AppPath.getAppLogDir()。
 * 仅在同意隐私协议后写入 Utilcode 日志，未同意前仅打 Logcat。
 */
object AppLogUtils {

    /**
     * Starts false, so calls made before onPrivacyAgreed reach Logcat only; nothing here resets
     * it.
     */
    private var agreePrivacy = false

    /** 配置 LogUtils 写入文件 */
    @JvmStatic
    fun init() {
        LogUtils.getConfig().apply {
            setDir(AppPath.getAppLogDir())
            setFilePrefix("log")
            setLog2FileSwitch(true)
            setLogHeadSwitch(false)
            setStackOffset(1)
            setConsoleSwitch(false)
        }
    }

    /** 用户同意隐私协议后调用，之后才写入 Utilcode 日志文件 */
    @JvmStatic
    fun onPrivacyAgreed() {
        agreePrivacy = true
    }

    @JvmStatic
    fun d(tag: String, vararg msg: Any?) {
        val text = convert(*msg)
        if (agreePrivacy) LogUtils.dTag(tag, text)
        Log.d(tag, text)
    }

    @JvmStatic
    fun i(tag: String, vararg msg: Any?) {
        val text = convert(*msg)
        if (agreePrivacy) LogUtils.iTag(tag, text)
        Log.i(tag, text)
    }

    @JvmStatic
    fun w(tag: String, vararg msg: Any?) {
        val text = convert(*msg)
        if (agreePrivacy) LogUtils.wTag(tag, text)
        Log.w(tag, text)
    }

    @JvmStatic
    fun e(tag: String, vararg msg: Any?) {
        val text = convert(*msg)
        if (agreePrivacy) LogUtils.eTag(tag, text)
        Log.e(tag, text)
    }

    /**
     * Joins each argument's string form with no separator, so d(tag, "id=", 5, null) logs
     * "id=5null".
     */
    private fun convert(vararg msg: Any?): String {
        if (msg.isEmpty()) return ""
        val sb = StringBuilder()
        for (o in msg) sb.append(o)
        return sb.toString()
    }
}
