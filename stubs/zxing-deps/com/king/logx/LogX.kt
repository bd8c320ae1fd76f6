// Stand-in for com.github.jenly1314:logx (com.king.logx.LogX), which no registry here serves.
// camera-scan and zxing-lite call only these static members; they write to android.util.Log.
package com.king.logx

import android.util.Log

object LogX {
    private const val TAG = "LogX"

    @JvmStatic
    fun d(msg: String?, vararg args: Any?) {
        Log.d(TAG, format(msg, args))
    }

    @JvmStatic
    fun w(t: Throwable?) {
        Log.w(TAG, t)
    }

    @JvmStatic
    fun e(t: Throwable?) {
        Log.e(TAG, t?.message, t)
    }

    @JvmStatic
    fun e(t: Throwable?, msg: String?, vararg args: Any?) {
        Log.e(TAG, format(msg, args), t)
    }

    private fun format(msg: String?, args: Array<out Any?>): String =
        if (msg == null || args.isEmpty()) msg.orEmpty() else runCatching { msg.format(*args) }.getOrDefault(msg)
}
