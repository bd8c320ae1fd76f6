package com.mivetec.hub

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.utils.StartupSplashPolicy
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Warm-start splash: only after a splash in this process and 300 s or more in the background. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartupSplashPolicyTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("startup_splash_policy", Context.MODE_PRIVATE)

    /** Moves the recorded trip to the background [seconds] into the past. */
    private fun backgroundedAgo(seconds: Long) {
        StartupSplashPolicy.recordBackground(context)
        val at = prefs.getLong("last_background_at", 0L)
        prefs.edit().putLong("last_background_at", at - seconds * 1000).commit()
    }

    @Test
    fun warmStartSplashNeedsALongEnoughStayInTheBackground() {
        StartupSplashPolicy.markSplashShown(context)

        backgroundedAgo(60)
        assertFalse(StartupSplashPolicy.shouldShowOnWarmStart(context))
        // That short stay is used up, so it is not counted again by a later resume.
        assertFalse(prefs.contains("last_background_at"))

        backgroundedAgo(300)
        assertTrue(StartupSplashPolicy.shouldShowOnWarmStart(context))
        // The splash page asks again before showing; showing it uses the stay up.
        assertTrue(StartupSplashPolicy.shouldShowOnWarmStart(context))
        StartupSplashPolicy.markSplashShown(context)
        assertFalse(StartupSplashPolicy.shouldShowOnWarmStart(context))
    }
}
