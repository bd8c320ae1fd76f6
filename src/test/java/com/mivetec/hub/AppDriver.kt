package com.mivetec.hub

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ixreno.core.SDKInitializer
import com.ixreno.standin.StandInDevice
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.FrameMetadata
import com.mivetec.hub.qrcode.QRCodeScanActivity
import com.mivetec.stub.server.StubServer
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock

/**
 * The host's part of starting the app under Robolectric: the stub cloud and the stand-in device,
 * a clock that follows real time, MainActivity, and a user's taps, typing and looks at the screen
 * (through the Compose semantics of every window, dialogs included).
 */
class AppDriver {
    val app: Application = ApplicationProvider.getApplicationContext()
    val device = StandInDevice()
    @Volatile private var pumping = true
    private val players = mutableListOf<ShadowMediaPlayer>()
    lateinit var activity: ActivityController<MainActivity>

    fun start(): AppDriver {
        StubServer.start()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The phone plays any sound the app asks for; its players are kept to tell whether it rings.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        device.reportAfterKeyExchange = true
        device.advertise()
        // The paused looper's clock follows real time, so delays and animations run as on a phone.
        Thread {
            while (pumping) { ShadowSystemClock.advanceBy(Duration.ofMillis(10)); Thread.sleep(10) }
        }.apply { isDaemon = true }.start()
        // Robolectric starts no manifest provider: the SDK's initializer is started as the system would.
        Robolectric.setupContentProvider(SDKInitializer::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    fun stop() {
        device.settle()
        activity.pause().stop().destroy()
        pumping = false
    }

    /**
     * Runs the app for [ms] of real time, or until [until] holds. Due tasks run one by one up to the
     * deadline: a screen with an endless animation always has a frame due, and idle() would not end.
     */
    fun settle(ms: Long, until: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        val looper = shadowOf(Looper.getMainLooper())
        while (System.nanoTime() < end) {
            while (!looper.isIdle && System.nanoTime() < end) looper.runOneTask()
            if (until()) return true
            Thread.sleep(10)
        }
        return until()
    }

    /** The Compose roots of every window on screen, in the order the windows were added (dialogs last). */
    private fun liveRoots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        // A Compose root may hold views (AndroidView) that hold Compose roots again.
        fun compose(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { compose(g.getChildAt(it)) } } ?: emptyList())
        return views.toList().flatMap { compose(it) }
    }

    private fun nodes(): List<SemanticsNode> {
        val roots = liveRoots()
        // Compose lays out what changed when it draws: each window is drawn once, as on a phone's next frame.
        roots.map { it.view.rootView }.distinct().forEach {
            it.draw(Canvas(Bitmap.createBitmap(it.width.coerceAtLeast(1), it.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        }
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ")

    /** The texts on screen, one node a line, dialogs last. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    fun tap(text: String) {
        val all = nodes()
        var node = all.firstOrNull { it.text() == text } ?: all.firstOrNull { text in it.text() }
            ?: error("nothing shows \"$text\"")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) {
            node = node.parent ?: error("\"$text\" cannot be tapped")
        }
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Taps the innermost tappable thing at ([x], [y]): pixels of the main window, as in the shots. */
    fun tapAt(x: Float, y: Float) {
        val node = nodes().filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInWindow.contains(Offset(x, y))
        }.minByOrNull { it.size.width * it.size.height } ?: error("nothing to tap at $x,$y")
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Drags a finger from ([x1], [y1]) to ([x2], [y2]) on the main window, in ten moves. */
    fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        val view = activity.get().window.decorView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) {
            val e = MotionEvent.obtain(start, start + i * 20L, action, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
            settle(20)
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, 10)
    }

    /** Scrolls the largest scrolling thing on screen by [dy] pixels (positive: further down). */
    fun scroll(dy: Float) {
        val node = nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .maxByOrNull { it.size.width * it.size.height } ?: error("nothing scrolls")
        node.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
    }

    fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /**
     * Answers the activity the app started for a result, as the system would: one of the app's own
     * build (the crop stand-in) runs and hands back its result; any other (a photo picker) hands back
     * [file] as the picked item.
     */
    fun pick(file: File?) {
        val main = shadowOf(activity.get())
        val started = main.nextStartedActivityForResult ?: error("nothing waits for an answer")
        val own = started.intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (own != null && Activity::class.java.isAssignableFrom(own)) {
            @Suppress("UNCHECKED_CAST")
            runOwn(own as Class<Activity>, started.intent)
        } else {
            val picked = file ?: error("the picker needs a file")
            main.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked.absoluteFile)))
        }
    }

    /** Runs the app's own activity started by [intent], lets [use] act on it, and hands its result back. */
    private fun <A : Activity> runOwn(type: Class<A>, intent: Intent, use: (A) -> Unit = {}) {
        val other = Robolectric.buildActivity(type, intent).setup()
        use(other.get())
        shadowOf(activity.get()).receiveResult(intent, shadowOf(other.get()).resultCode, shadowOf(other.get()).resultIntent)
        other.destroy()
    }

    /** Answers the app's QR scanner: its page runs and its camera reads [text]. */
    fun scan(text: String) {
        val started = shadowOf(activity.get()).nextStartedActivityForResult
            ?.takeIf { it.intent.component?.className == QRCodeScanActivity::class.java.name } ?: error("no scanner open")
        runOwn(QRCodeScanActivity::class.java, started.intent) {
            val code = Result(text, null, null, BarcodeFormat.QR_CODE)
            it.onScanResultCallback(AnalyzeResult(ByteArray(0), ImageFormat.NV21, FrameMetadata(0, 0, 0), code))
        }
    }

    /**
     * Answers the permission page the app opened last, as a user's "Allow" for [permission] does (the
     * page's other permissions keep their state). While a page is open, Android denies any further request.
     */
    fun grant(permission: String) {
        val main = shadowOf(activity.get())
        val page = main.peekNextStartedActivityForResult()?.intent
            ?.takeIf { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: error("no permission page open")
        val names = page.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        check(permission in names) { "the page asks for ${names.toList()}" }
        main.nextStartedActivityForResult
        shadowOf(app).grantPermissions(permission)
        main.receiveResult(page, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { app.checkSelfPermission(names[it]) }))
    }

    /** Gives the phone a position: the GPS provider reports a fix at [lat], [lng]. */
    fun locate(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })

    /** Whether the phone rings (a sound plays) and vibrates, or is quiet. */
    fun alert(): String = listOfNotNull(
        "ringing".takeIf { players.any { it.state == ShadowMediaPlayer.State.STARTED } },
        "vibrating".takeIf { shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating },
    ).joinToString(", ").ifEmpty { "quiet" }

    fun back() = activity.get().onBackPressedDispatcher.onBackPressed()

    /** Draws the activity's window and any dialog window over it into [file] (PNG). */
    fun shot(file: File) {
        val main: View = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(main.width.coerceAtLeast(1), main.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        main.draw(canvas)
        // Robolectric places no window, so each dialog is drawn centred over a dimmed screen.
        for (root in liveRoots().map { it.view.rootView }.distinct().filter { it !== main }) {
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((main.width - root.width) / 2f, (main.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
