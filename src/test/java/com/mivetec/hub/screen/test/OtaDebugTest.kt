package com.mivetec.hub.screen.test

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.ixreno.standin.StandInGattShadow
import com.mivetec.core.message.UpgradeFileType
import com.mivetec.hub.screen.dial.DialDeviceTestSupport
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File

/** OTA debug (OTA_DEBUG): a picked firmware file is flashed to the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInGattShadow::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // the scanner and the BLE library post to the main looper
class OtaDebugTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = DialDeviceTestSupport.stop()

    @Test
    fun pickedFileIsFlashed() = runBlocking {
        DialDeviceTestSupport.bind()
        // Each byte is its index times 3, cut to a byte (index 100 gives 300, stored as 44). A
        // shifted or dropped chunk then shows as a mismatch, where a uniform pattern could still
        // pass.
        val firmware = ByteArray(3000) { (it * 3).toByte() }
        val file = File(ctx.cacheDir, "fw.bin").apply { writeBytes(firmware) }
        withTimeout(20_000) { OtaDebugViewModel().testDial(ctx, Uri.fromFile(file), UpgradeFileType.FIRMWARE).join() }
        assertArrayEquals(firmware, DialDeviceTestSupport.device.otaReceived)
    }

    @Test
    fun chosenFileTypeGoesInTheStartCommand() = runBlocking {
        DialDeviceTestSupport.bind()
        // Clearing here means the search below sees only messages recorded during this flash.
        DialDeviceTestSupport.device.received.clear()
        val file = File(ctx.cacheDir, "bg.bin").apply { writeBytes(ByteArray(600) { it.toByte() }) }
        // Background (the sixth chip) is file type 5; the start command's TLV 2 carries it.
        withTimeout(20_000) { OtaDebugViewModel().testDial(ctx, Uri.fromFile(file), UpgradeFileType.BACKGROUND).join() }
        // received holds pairs of a command number and its payload. The first pair with command
        // 0x0100 is taken as the start command.
        val start = DialDeviceTestSupport.device.received.first { it.first == 0x0100 }.second
        // Byte 6 of the start payload is where this test expects TLV 2's value, so the assertion
        // pins that layout.
        assertEquals(5, start[6].toInt())
    }
}
