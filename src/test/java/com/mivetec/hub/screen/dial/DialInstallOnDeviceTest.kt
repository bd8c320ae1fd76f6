/*
 * Runs dial installs end to end against the local test cloud and the bound StandInDevice, checking
 * progress states and the bytes the device received. setUp starts the cloud and binds the device
 * before each test, and tearDown settles it. The install helper subscribes to the view model's
 * state flow before starting the download, collects states until one carries a result, then
 * appends the final value, giving each test the whole sequence to assert on.
 */
package com.mivetec.hub.screen.dial

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.ixreno.standin.StandInGattShadow
import com.mivetec.core.model.ErrorCode
import com.mivetec.hub.R
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.Service
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Installing a store dial and sending a custom dial to the device stand-in, with progress. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInGattShadow::class])
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // the scanner and the BLE library post to the main looper
class DialInstallOnDeviceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the same object DialDeviceTestSupport binds, so otaReceived and otaResult here are
     * those of the connected device.
     */
    private val device = DialDeviceTestSupport.device

    @Before
    fun setUp() {
        DialCloudTestSupport.start(ctx)
        DialDeviceTestSupport.bind()
    }

    @After
    fun tearDown() = DialDeviceTestSupport.stop()

    private suspend fun install(vm: DialStoreViewModel, dial: DialData): List<SetDialState> = coroutineScope {
        // The UNDISPATCHED start subscribes before setPending and downloadAndSetDial run, so no
        // early state is missed; collecting on IO keeps the runBlocking thread free.
        val states = async(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            vm.setDialState.takeWhile { !it.hasResult() }.toList()
        }
        vm.setPending(dial)
        vm.downloadAndSetDial(ctx, dial)
        withTimeout(20_000) { states.await() }
        // takeWhile drops the first state that has a result, so the current value is appended to
        // make the last element the outcome.
        states.await() + vm.setDialState.value
    }

    @Test
    fun storeDialIsDownloadedAndSentWithProgressThenAFailureIsShown() = runBlocking {
        // The download URL comes from the cloud's theme detail for dial 102.
        val map = Service.getThemeDetail(ctx, "102", DialCloudTestSupport.PROJECT).data as Map<*, *>
        val dial = DialData(dialId = "102", name = "Forest", downloadUrl = map["download_url"] as String)
        val vm = DialStoreViewModel()
        val states = install(vm, dial)
        assertEquals(SetDialState.Success, states.last())
        val sent = states.filterIsInstance<SetDialState.Transmitting>().map { it.progress }
        assertTrue(sent.isNotEmpty() && sent.all { it in 0f..1f })
        // The bytes the device received over OTA must equal the file served at the download URL.
        assertArrayEquals(URL(dial.downloadUrl).readBytes(), device.otaReceived)
        // The device refuses the next one: the result dialog shows the failure.
        withTimeout(5000) { while (vm.setDialState.value != SetDialState.Idle) delay(50) }
        delay(200) // the install lock is released right after Idle
        // The device answers the next OTA with PARAM_ERR; otaResult is reset to 0 right after so
        // later tests see success again.
        device.otaResult = ErrorCode.PARAM_ERR.value
        val refused = install(vm, dial.copy(dialId = "101")).last()
        device.otaResult = 0
        assertTrue(refused is SetDialState.Failed)
    }

    @Test
    fun customDialIsSentWithProgress() = runBlocking(Dispatchers.Main) { // the screen's scope is on the main thread
        val file = File(ctx.cacheDir, "custom.jpg")
        file.outputStream().use { Bitmap.createBitmap(296, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val installing = mutableStateOf(false)
        val progress = mutableStateOf<Float?>(null)
        val job = mutableStateOf<Job?>(null)
        val seen = mutableListOf<Float>()
        // The action is launched in this main-thread scope; the test treats a non-null job as
        // sending still in progress, which ends the polling loop below once cleared.
        CustomDialInstallAction(ctx, this, mutableStateOf<String?>(file.path), installing, CustomDialScreenSize(240, 296),
            progress, job)()
        withTimeout(20_000) {
            // Samples progress every 10 ms for up to 20 s, so at least one intermediate value must
            // be seen.
            while (job.value != null) { progress.value?.let { seen += it }; delay(10) }
        }
        assertTrue(seen.isNotEmpty() && !installing.value)
        // Success is shown as the ai_set_success toast.
        assertEquals(ctx.getString(R.string.ai_set_success), ShadowToast.getTextOfLatestToast())
        assertTrue(device.otaReceived!!.isNotEmpty())
    }
}
