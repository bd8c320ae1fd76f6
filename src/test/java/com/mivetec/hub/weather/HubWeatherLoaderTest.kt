/*
 * Runs HubWeatherLoader.load with a simulated GPS fix and the stub server, then checks the
 * forecast it returns. The load runs on the IO dispatcher while the test thread keeps the main
 * looper turning. The result's place name, location id, and counts of hourly and daily entries are
 * then checked.
 */
package com.mivetec.hub.weather

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mivetec.stub.server.StubServer
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The weather the device asks for: place from the phone, forecast from the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HubWeatherLoaderTest {
    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun loadsTheForecastForTheLastKnownPlace() {
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Fine location permission is granted so the loader can read the phone's last known place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // A fixed position at latitude 39.9 and longitude 116.3 is the place the stub's answer is
        // expected to match.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.3 })

        // The location lookup hops to the main thread (this one), so keep its looper turning.
        val job = GlobalScope.async(Dispatchers.IO) { HubWeatherLoader.load(app) }
        // Each pass idles the main looper by 500 ms of simulated time until the load finishes.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // load returns a Result, and getOrThrow makes a failure end the test with its own error.
        val weather = runBlocking { job.await() }.getOrThrow()

        // For this place the stub answers with 24 hourly and 7 daily entries.
        assertEquals("海淀区", weather.namecn)
        assertEquals("110108", weather.locationID)
        assertEquals(24, weather.hoursWeathers.size)
        assertEquals(7, weather.dailyWeathers.size)
    }
}
