package com.ixreno.core

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.ixreno.standin.StandInDevice
import com.ixreno.standin.StandInGattShadow
import com.mivetec.common.ServiceLocator
import com.mivetec.core.cloud.model.Aqi
import com.mivetec.core.cloud.model.CurrentWeather
import com.mivetec.core.cloud.model.WeatherData
import com.mivetec.core.message.ControlActionMessage
import com.mivetec.core.message.FindAction
import com.mivetec.core.message.FindDeviceMessage
import com.mivetec.core.message.SetAncMessage
import com.mivetec.core.message.SetEqualizeMessage
import com.mivetec.core.message.SetHeadphonesPlayModeMessage
import com.mivetec.core.message.SetLanguageMessage
import com.mivetec.core.message.SetScreenHoldOnTimeMessage
import com.mivetec.core.message.StartOtaMessage
import com.mivetec.core.message.UpgradeFileType
import com.mivetec.core.model.ANC
import com.mivetec.core.model.ControlAction
import com.mivetec.core.model.DeviceFeature
import com.mivetec.core.model.DeviceWrapper
import com.mivetec.core.model.EQ
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.Language
import com.mivetec.core.model.LeConnected
import com.mivetec.core.model.LeDisconnected
import com.mivetec.core.model.OtaDeviceErrorException
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewConfigDecision
import com.mivetec.core.model.PhotoPreviewDataFormat
import com.mivetec.core.model.PhotoPreviewMode
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.core.model.PhotoPreviewState
import com.mivetec.core.model.PlayMode
import com.mivetec.core.model.WallpaperScreenSize
import com.mivetec.flavor.zh.ads.ChinaAdManager
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import timber.log.Timber

/** Each SDK job through LeScanner / LeManager against the device stand-in (runs in name order). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInGattShadow::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST) // the scanner and Nordic post to the main looper
class LeDeviceJobsTest {
    companion object {
        val device = StandInDevice()
    }

    /**
     * One flag per test instance, because JUnit makes a new instance for each test. It is read by
     * the clock thread started in before, and after clears it to end that thread.
     */
    @Volatile private var pumping = true

    @Before
    fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // a01 expects checkEnv to report ready with exactly this setup. The adapter is enabled
        // again here for every test, which undoes a01's switch-off.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        StandInDevice.current = device
        ShadowLog.stream = System.out
        Robolectric.setupContentProvider(SDKInitializer::class.java) // what starts the SDK in the app
        // Nordic's delayed steps run on the paused looper clock: let it follow real time.
        Thread {
            // Adds 5 ms of looper time per 5 ms of sleep. The thread is a daemon, so one left
            // running cannot keep the JVM alive.
            while (pumping) { ShadowSystemClock.advanceBy(Duration.ofMillis(5)); Thread.sleep(5) }
        }.apply { isDaemon = true }.start()
    }

    @After
    fun after() {
        // The device settles while the clock still advances; only after that is this test's pump
        // thread told to stop.
        device.settle()
        pumping = false
    }

    /**
     * Every coroutine test is bounded at 30 s, so a missing reply fails the test and does not hang
     * the run.
     */
    private fun job(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(30_000, block) }

    /**
     * Polls ok every 20 ms for up to ms (5 s by default). It runs its own runBlocking, so tests
     * that are not coroutines, such as a11, can use it too.
     */
    private fun until(what: String, ms: Long = 5000, ok: () -> Boolean) = job {
        withTimeout(ms) { while (!ok()) delay(20) }.also { assertTrue(what, ok()) }
    }

    @Test
    fun a01_checkEnvironment() {
        assertTrue(LeScanner.checkEnv(ApplicationProvider.getApplicationContext()).ready())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // With the adapter off, checkEnv must report bluetooth as false.
        assertEquals(false, LeScanner.checkEnv(ApplicationProvider.getApplicationContext()).bluetooth)
    }

    @Test
    fun a02_scanListsAndDecodesTheDevice() = job {
        // The values are chosen to read back as the 8-digit upper-case hex strings asserted below.
        device.advertise(type = 0x124BFACE, imageId = 0x00A1B2C3)
        // UNDISPATCHED starts collecting at once, before startScan, so the first emission cannot
        // be missed.
        val found = async(start = CoroutineStart.UNDISPATCHED) { LeScanner.deviceFoundFlow.first() }
        LeScanner.startScan()
        // The emission is a list, and single requires exactly one result in it.
        val wrapper = DeviceWrapper(withTimeout(5000) { found.await() }.single())
        LeScanner.stopScan()
        assertEquals(device.mac, wrapper.address)
        assertEquals("124BFACE", wrapper.deviceType)
        assertEquals("00A1B2C3", wrapper.dialId)
        assertEquals(90, wrapper.leftBattery.toInt())
    }

    @Test
    fun a03_bindExchangesKeysAndFillsTheDataStore() = job {
        val scanned = DeviceWrapper(LeScanner.getResults().first { it.device.address == device.mac })
        assertTrue(LeManager.bindDevice(scanned).isSuccess)
        assertTrue(device.keyed)
        assertTrue(LeManager.connectionFlow.value is LeConnected)
        assertEquals(device.mac, LeManager.boundAddressFlow.first())
        device.reportAll(dialId = 0x0BADCAFE)
        // Pushed state arrives asynchronously, so the test waits on one field the push sets before
        // it checks the rest; the info push is awaited the same way below.
        until("state arrives") { LeManager.data.deviceState.value.rightBattery == 66 }
        val state = LeManager.data.deviceState.value
        assertEquals(EQ.POP, state.eq)
        assertEquals(ANC.OPEN, state.anc)
        assertEquals(0x0BADCAFE, state.dialId)
        assertEquals(Language.EN, state.language)
        until("info arrives") { LeManager.data.deviceInfo.value.onlineDialMaxSize == 300_000L }
        assertEquals(device.name, LeManager.data.deviceInfo.value.productName)
        assertTrue(DeviceFeature.CAMERA_PREVIEW in LeManager.data.supported.value.deviceFeatures)
        assertEquals(listOf(Language.ZH, Language.EN), LeManager.data.supported.value.languages)
        assertArrayEquals(byteArrayOf(0), device.next(0x8010)) // every device push is acked
    }

    @Test
    fun a04_eachCommandIsSentAndAcked() = job {
        // Each pair is a message and the payload the device must record under that message's
        // command code. In the settings payloads the second byte counts the bytes after it, so 15
        // goes out as 0x0E, 4 and then 15, 0, 0, 0, four little-endian bytes.
        val sent = listOf(
            SetAncMessage(ANC.TRANSPARENT) to byteArrayOf(2, 1, ANC.TRANSPARENT.value.toByte()),
            SetEqualizeMessage(EQ.JAZZ) to byteArrayOf(1, 1, EQ.JAZZ.value.toByte()),
            SetHeadphonesPlayModeMessage(PlayMode.GAME) to byteArrayOf(4, 1, 1),
            SetLanguageMessage(Language.ZH) to byteArrayOf(0, 2, 1, 0),
            SetScreenHoldOnTimeMessage(15) to byteArrayOf(0x0E, 4, 15, 0, 0, 0),
            ControlActionMessage(ControlAction.POWER_OFF) to byteArrayOf(ControlAction.POWER_OFF.code),
            FindDeviceMessage(FindAction.BOX, true) to byteArrayOf(ControlAction.FIND_BOX.code, 1, 1),
        )
        for ((message, bytes) in sent) {
            // Each send must be acked as a success before the device's record is compared.
            assertTrue(message.javaClass.simpleName, LeManager.enqueueMessage(message).isSuccess)
            assertArrayEquals(bytes, device.next(message.initCommand().code.toInt()))
        }
        assertTrue(LeManager.setDeviceName("Neo").isSuccess)
        // Each acked value is written back into the data store, so the state holds all of them.
        val state = LeManager.data.deviceState.value
        assertEquals(listOf(ANC.TRANSPARENT, EQ.JAZZ, PlayMode.GAME, Language.ZH, 15),
            listOf(state.anc, state.eq, state.headphonesMode, state.language, state.screenHoldOnTime))
        assertEquals("Neo", LeManager.data.deviceInfo.value.productName)
    }

    @Test
    fun a05_deviceErrorCodeAndSilenceFailTheCommand() = job {
        device.status[0x0010] = ErrorCode.PARAM_ERR.value
        val refused = LeManager.enqueueMessage(SetAncMessage(ANC.OFF))
        // Cleared as soon as the call returns, so later commands on 0x0010 get normal answers.
        device.status.clear()
        assertEquals(ErrorCode.PARAM_ERR.meaning, refused.exceptionOrNull()?.message)
        // The refused command leaves the stored ANC at the value a04 set.
        assertEquals(ANC.TRANSPARENT, LeManager.data.deviceState.value.anc)
        // With 0x0021 left unanswered, the find command must end in failure within job's 30 s
        // bound.
        device.silent += 0x0021
        val unanswered = LeManager.enqueueMessage(FindDeviceMessage(FindAction.LEFT, true))
        device.silent.clear()
        assertTrue(unanswered.isFailure)
    }

    @Test
    fun a06_findPhoneRequestFromTheDevice() = job {
        val request = async(start = CoroutineStart.UNDISPATCHED) { LeManager.findPhoneRequests.first() }
        device.findPhone(true)
        assertEquals(true, withTimeout(5000) { request.await() })
        // The ack for the device's push must be a single 0 byte, recorded under 0x8021.
        assertArrayEquals(byteArrayOf(0), device.next(0x8021))
    }

    @Test
    fun a07_weatherIsSentWhenTheDeviceAsks() {
        val aqi = Aqi("42", "优", "0.4", "1", "12", "60", "30", "20", "pm25", "2026-12-15T08:00+08:00", "3")
        val now = CurrentWeather(null, null, "11", "40", "100", "2026-12-15T08:00+08:00", "0.0", "1013", "12",
            "晴", "10", "90", "东风", "3", "12")
        LeManager.weatherDataProvider = WeatherDataProvider {
            Result.success(WeatherData(aqi, now, emptyList(), emptyList(), emptyList(), "101010100", "北京", "2026-12-15T08:00+08:00"))
        }
        device.requestWeather()
        val payload = device.next(0x0022)
        // The weather payload goes out under code 0x0022.
        assertEquals(1, payload[0].toInt()) // AQI record first
        // Decoding the whole payload as UTF-8 must find the city name given to WeatherData.
        assertTrue(String(payload, Charsets.UTF_8).contains("北京"))
    }

    @Test
    fun a08_firmwareOtaReportsProgressThenATypedError() = job {
        // A ramp that wraps every 256 bytes, so chunks in the wrong place would not compare equal.
        val firmware = ByteArray(2000) { it.toByte() }
        // toList collects the whole progress flow, so it returns only after the upload has ended.
        val progress = LeManager.requestUpdate(StartOtaMessage(1, UpgradeFileType.FIRMWARE, firmware)).toList()
        assertEquals(1f, progress.last())
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b })
        assertArrayEquals(firmware, device.otaReceived)
        device.otaResult = ErrorCode.PARAM_ERR.value
        // The error surfaces while the flow is collected, so runCatching wraps toList.
        val error = runCatching { LeManager.requestUpdate(StartOtaMessage(1, UpgradeFileType.WATCH_FACE, firmware)).toList() }
        device.otaResult = 0
        assertEquals(ErrorCode.PARAM_ERR, (error.exceptionOrNull() as OtaDeviceErrorException).errorCode)
    }

    @Test
    fun a09_wallpaperPackageIsUploaded() = job {
        // The pattern (it * 7) differs from a08's ramp, so bytes left over from that upload would
        // not match.
        val raw = ByteArray(1500) { (it * 7).toByte() }
        val progress = LeManager.transferWallpaperRawPar(raw, WallpaperScreenSize(240, 280)).toList()
        assertEquals(1f, progress.last())
        val received = device.otaReceived!!
        // Only the tail is compared, because the upload carries the raw bytes at its end, after
        // whatever comes in front.
        assertArrayEquals(raw, received.copyOfRange(received.size - raw.size, received.size))
    }

    @Test
    fun a10_devicePhotoPreviewApprovedStreamsFrames() = job {
        // Waits for the approval request itself and skips any other preview request emitted first.
        val request = async(start = CoroutineStart.UNDISPATCHED) {
            LeManager.photoPreviewRequests.first { it is PhotoPreviewRequest.ConfigApprovalRequested }
        }
        device.previewEnabled(true)
        // The device's enable push must open a session before the config is sent.
        until("session") { LeManager.activePhotoPreviewSession != null }
        device.previewConfig(width = 240, height = 280)
        val approval = withTimeout(5000) { request.await() } as PhotoPreviewRequest.ConfigApprovalRequested
        assertEquals(280, approval.config.height)
        assertTrue(approval.respond(PhotoPreviewConfigDecision.Accept).isSuccess)
        // Accepting the config is acked to the device on 0x8104 with a single 0 byte.
        assertArrayEquals(byteArrayOf(0), device.next(0x8104))
        device.previewStream(true)
        until("streaming") { LeManager.data.photoPreviewState == PhotoPreviewState.STREAMING }
        val frame = ByteArray(600) { it.toByte() }
        assertTrue(LeManager.sendPhotoPreviewFrame(frame).isSuccess)
        until("frame on AA02") { synchronized(device.frames) { device.frames.size() } > frame.size }
        assertTrue(LeManager.rotateLens(PhotoPreviewLensAction.SWITCH_CAMERA).isSuccess)
        // Switching camera goes out as the single byte 0x09 on 0x0021.
        assertArrayEquals(byteArrayOf(0x09), device.next(0x0021))
        // A new subscription, so the next request can be checked to be the device's stop.
        val stop = async(start = CoroutineStart.UNDISPATCHED) { LeManager.photoPreviewRequests.first() }
        device.previewEnabled(false)
        assertTrue(withTimeout(5000) { stop.await() } is PhotoPreviewRequest.DeviceStopRequested)
    }

    @Test
    fun a10b_appStartedPreviewCapturesAndStops() = job {
        // Clears the session a10 left, so the app-started preview begins from idle.
        LeManager.resetPhotoPreviewToIdle()
        val config = PhotoPreviewConfig(50, 240, 280, 0, 0, PhotoPreviewDataFormat.JPEG, 16_000)
        assertTrue(LeManager.startPhotoPreview(PhotoPreviewMode.APP_INITIATED, config).isSuccess)
        // Start and stop both go out on 0x0010 as 0x0F, 1, followed by 1 for start or 0 for stop.
        assertArrayEquals(byteArrayOf(0x0F, 1, 1), device.next(0x0010))
        // Runs on another dispatcher because capturePhoto waits for the device's photo, and this
        // coroutine delivers that photo below.
        val photo = async(Dispatchers.Default) { LeManager.capturePhoto() }
        // The capture command is the byte 0x0A on 0x0021.
        assertArrayEquals(byteArrayOf(0x0A), device.next(0x0021))
        device.capturedPhoto(byteArrayOf(7, 8, 9))
        assertArrayEquals(byteArrayOf(7, 8, 9), photo.await().getOrThrow())
        assertTrue(LeManager.stopPhotoPreview().isSuccess)
        assertArrayEquals(byteArrayOf(0x0F, 1, 0), device.next(0x0010))
    }

    /**
     * Name order puts a09_ before a09b_, so this test runs after a09 and before a10, wherever it
     * sits in the file.
     */
    @Test
    fun a09b_customDialImageIsConvertedAndUploaded() = job {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(24, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val progress = LeManager.transferWallpaperImage(png, WallpaperScreenSize(24, 30)).toList()
        assertEquals(1f, progress.last())
        // ISO_8859_1 maps each byte to one char, so the binary upload can be searched for the
        // marker text.
        assertTrue(String(device.otaReceived!!, Charsets.ISO_8859_1).contains("PAR1"))
    }

    @Test
    fun a11_sdkLogGoesToTheCacheFile() {
        Timber.i("log line for the cache file")
        // Log file names start with the day as yyyyMMdd, and Locale.US keeps those digits ASCII.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val file = File(LeManager.appContext.cacheDir, "log/${day}_log.txt")
        // The write can lag behind the Timber call, so the test polls.
        until("log file") { file.exists() && file.readText().contains("log line for the cache file") }
    }

    @Test
    fun a12_autoReconnectRedoesTheKeyExchange() = job {
        device.dropLink()
        until("disconnected") { LeManager.connectionFlow.value is LeDisconnected }
        // Cleared so the reads below see only traffic from the reconnect.
        device.received.clear()
        LeManager.startAutoConnectProcess()
        // Allows up to 10 s, and the device must be keyed again, not just connected.
        until("reconnected", 10_000) { LeManager.connectionFlow.value is LeConnected && device.keyed }
        // Reads what was recorded under code 0x0000 since the clear, so that command must have
        // gone out again.
        device.next(0x0000)
        // A command after the new key exchange must still be acked.
        assertTrue(LeManager.enqueueMessage(SetEqualizeMessage(EQ.ROCK)).isSuccess)
    }

    @Test
    fun a13_unbindForgetsTheAddressAndBindByMacBindsAgain() = job {
        // join waits for unbind to finish before the stored address is read.
        LeManager.unbind().join()
        assertEquals("", LeManager.boundAddressFlow.first())
        until("link down") { LeManager.connectionFlow.value !is LeConnected }
        // Binds again from the MAC string alone, with no scan result.
        assertTrue(LeManager.bindDevice(device.mac).isSuccess)
        assertEquals(device.mac, LeManager.boundAddressFlow.first())
    }

    @Test
    fun a14_flavorServicesAreRegistered() {
        // The ad manager is checked by type, while analytics is checked only by class name.
        assertTrue(ServiceLocator.adManager is ChinaAdManager)
        assertEquals("ChinaAnalytics", ServiceLocator.analytics.javaClass.simpleName)
    }
}
