package com.mivetec.hub

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.ixreno.core.LeManager
import com.mivetec.hub.ads.LaunchAdChannelFactoryProviderHolder
import com.mivetec.hub.ads.LaunchAdChannelFactoryProviderImpl
import com.mivetec.hub.log.CrashHandler
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The process start (MyApp.onCreate, after the manifest's SDKInitializer): each part is started. */
@RunWith(RobolectricTestRunner::class)
class MyAppStartTest {
    // MyApp installs the crash handler, whose relaunch would end the test JVM.
    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    @Test
    fun onCreateStartsCrashCaptureWeatherSyncAndTheLaunchAd() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertSame(app, MyApp.getInstance())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
        assertNotNull(LeManager.weatherDataProvider)
        assertSame(LaunchAdChannelFactoryProviderImpl, LaunchAdChannelFactoryProviderHolder.provider)
    }
}
