package com.mivetec.hub.screen.dial

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.ixreno.core.LeManager
import com.ixreno.core.LeScanner
import com.ixreno.core.SDKInitializer
import com.ixreno.standin.StandInDevice
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.LeConnected
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Binds the device stand-in (stubs/device) the way the app does: scan, pick it, bind, and wait for
 * its info. Tests using it run with `@Config(shadows = [StandInGattShadow::class])` and
 * `@LooperMode(INSTRUMENTATION_TEST)` (the scanner and the BLE library post to the main looper).
 */
internal object DialDeviceTestSupport {
    val device = StandInDevice()
    @Volatile private var pumping = false

    fun bind() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Robolectric.setupContentProvider(SDKInitializer::class.java) // what starts the SDK in the app
        StandInDevice.current = device
        if (!pumping) {
            pumping = true
            // The BLE library's delayed steps run on the paused looper clock: let it follow real time.
            Thread { while (pumping) { ShadowSystemClock.advanceBy(Duration.ofMillis(5)); Thread.sleep(5) } }
                .apply { isDaemon = true }.start()
        }
        if (LeManager.connectionFlow.value is LeConnected && device.isConnected) return@runBlocking
        device.advertise()
        val found = async(start = CoroutineStart.UNDISPATCHED) { LeScanner.deviceFoundFlow.first() }
        LeScanner.startScan()
        val wrapper = DeviceWrapper(withTimeout(5000) { found.await() }.single())
        LeScanner.stopScan()
        check(LeManager.bindDevice(wrapper).isSuccess)
        device.reportAll()
        withTimeout(5000) { while (LeManager.data.deviceInfo.value.onlineDialMaxSize == null) delay(20) }
    }

    fun stop() {
        device.settle()
        pumping = false
    }
}
