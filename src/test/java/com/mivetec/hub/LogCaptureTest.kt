package com.mivetec.hub

import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.log.CrashHandler
import com.mivetec.hub.utils.AppPath
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Log lines reach the log file only after consent; an uncaught exception is written to a crash file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LogCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun logText(): String {
        val files = File(AppPath.getAppLogDir()).listFiles().orEmpty()
        return files.filter { it.name.startsWith("log") }.joinToString("") { it.readText() }
    }

    private fun waitFor(check: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + 5_000_000_000L
        while (!check() && System.nanoTime() < deadline) Thread.sleep(20)
        return check()
    }

    @Test
    fun logFileOnlyAfterConsent() {
        // A new process starts without consent and, here, without the day's log file: classes run
        // before this one in the same JVM may have given consent, and the external files folder outlives runs.
        AppLogUtils::class.java.getDeclaredField("agreePrivacy").apply { isAccessible = true }.setBoolean(null, false)
        File(AppPath.getAppLogDir()).deleteRecursively()
        AppLogUtils.init()
        AppLogUtils.d("T", "before-consent")
        AppLogUtils.onPrivacyAgreed()
        AppLogUtils.d("T", "after-", "consent")
        assertTrue(waitFor { "after-consent" in logText() })
        assertFalse(logText(), "before-consent" in logText())
    }

    @Test
    fun uncaughtExceptionIsWrittenToTheDaysCrashFile() {
        // Without a launcher entry the relaunch step finds nothing to start (and exits nothing).
        shadowOf(app.packageManager).removeActivity(ComponentName(app.packageName, "com.mivetec.hub.MainActivity"))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        CrashHandler.install()
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("boom", RuntimeException("root")))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        val crash = File(AppPath.getAppLogDir()).listFiles().orEmpty().single { it.name.startsWith("crash_") }
        val text = crash.readText()
        assertTrue("java.lang.IllegalStateException : boom" in text)
        assertTrue("Caused by: java.lang.RuntimeException : root" in text)
    }
}
