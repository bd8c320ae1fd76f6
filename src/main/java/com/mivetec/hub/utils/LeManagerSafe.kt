/*
 * Disconnects LeManager while a temporary process-wide uncaught-exception handler swallows
 * IllegalStateExceptions whose message contains the not-bound text. It then waits 250 ms before
 * restoring the previous handler. safeUnbind runs this sequence fire-and-forget on a private
 * background scope. safeUnbindAndWait runs it in the caller's coroutine and returns only after the
 * handler is restored.
 */
package com.mivetec.hub.utils

import com.ixreno.core.LeManager
import com.mivetec.hub.log.AppLogUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 安全地调用 LeManager.unbind()，防止断开连接时的崩溃
 */
object LeManagerSafe {
    /**
     * Logs any exception that escapes a coroutine launched on scope, so a failing safeUnbind is
     * recorded instead of crashing the app.
     */
    private val handler = kotlinx.coroutines.CoroutineExceptionHandler { _, e ->
        AppLogUtils.e("LeManagerSafe", "Unhandled exception in LeManagerSafe scope", e)
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later safeUnbind calls
     * still run.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default + handler
    )

    /**
     * 核心断开逻辑：调用 LeManager.unbind() 后等待 250ms。
     * 期间临时替换全局 Thread.setDefaultUncaughtExceptionHandler，
     * 拦截消息包含 "未绑定设备" 的 IllegalStateException，其余异常交给原处理器。
     */
    private suspend fun safeUnbindInternal() {
        // The previous default handler is restored once unbind and the delay are done.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        val ignoringHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            if (throwable is IllegalStateException && throwable.message?.contains("未绑定设备") == true) {
                // Suppress "device not bound" exceptions, logging a warning only
                AppLogUtils.w("LeManagerSafe", "Suppressed LeManager IllegalStateException: ${throwable.message}")
            } else {
                previousHandler?.uncaughtException(thread, throwable)
            }
        }
        // The outer finally restores the previous handler even if unbind or the delay throws.
        try {
            Thread.setDefaultUncaughtExceptionHandler(ignoringHandler)
            try {
                LeManager.unbind()
                AppLogUtils.d("LeManagerSafe", "LeManager.unbind() completed")
            } catch (t: Throwable) {
                AppLogUtils.e("LeManagerSafe", "LeManager.unbind() failed", t)
            }

            try {
                // Keeps the filtering handler installed for 250 ms after unbind returns, so a
                // matching exception thrown on another thread in that window is still suppressed.
                delay(250)
            } catch (_: Throwable) {
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    /**
     * 安全地调用 LeManager.unbind()，异常会被捕获并记录
     *
     * 在内部协程作用域中异步执行，调用方无需额外处理异常。
     */
    fun safeUnbind() {
        // Returns at once, so the caller cannot tell when the handler is restored or whether
        // unbind failed.
        scope.launch {
            safeUnbindInternal()
        }
    }

    /**
     * 安全地调用 LeManager.unbind() 并等待完成。
     */
    suspend fun safeUnbindAndWait() {
        safeUnbindInternal()
    }
}
