package com.mivetec.hub

import com.ixreno.standin.StandInGattShadow
import com.mivetec.stub.server.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command: `mvn -B -q test -Dtest=AppLauncher [-Dsteps=FILE]`. Starts the stub cloud and
 * the stand-in device, launches MyApp + MainActivity, lets the UI settle, saves
 * target/screens/start.png and prints the texts on screen. FILE holds steps, one a line:
 * `tap TEXT`, `tapat X Y` (pixels, as in the shots), `drag X1 Y1 X2 Y2`, `scroll DY`, `type TEXT`,
 * `code CONTACT` (types the code the stub sent there), `pick [FILE]` (answers the activity the
 * app started: a picker with FILE, the app's own activity by running it), `grant PERMISSION` (allows
 * what the app asked for), `scan TEXT` (the QR scanner's camera reads TEXT), `location LAT LNG` (the
 * phone's position), `device findphone on|off` / `device weather` (the stand-in device asks),
 * `back`, `wait MS`, `shot NAME`. The app's data is kept in
 * target/app-state between runs (as on a phone); -Dfresh=true starts clean.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGattShadow::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val screens = File("target/screens")
    private val state = File("target/app-state")
    private var lastToast: android.widget.Toast? = null
    private var lastAlert = "quiet"

    @Test
    fun start() {
        val dataDir = androidx.test.core.app.ApplicationProvider
            .getApplicationContext<android.content.Context>().filesDir.parentFile!!
        if (System.getProperty("fresh") == "true") state.deleteRecursively()
        if (state.isDirectory) state.copyRecursively(dataDir, overwrite = true)
        val driver = AppDriver().start()
        try {
            driver.settle(3000)
            look(driver, "start")
            System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
                .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                    println("> $line")
                    val arg = line.substringAfter(' ', "")
                    when (line.substringBefore(' ')) {
                        "tap" -> driver.tap(arg)
                        "tapat" -> arg.split(' ').map { it.toFloat() }.let { driver.tapAt(it[0], it[1]) }
                        "drag" -> arg.split(' ').map { it.toFloat() }.let { driver.drag(it[0], it[1], it[2], it[3]) }
                        "scroll" -> driver.scroll(arg.toFloat())
                        "type" -> driver.type(arg)
                        // The user reads the code the stub cloud sent to CONTACT (SMS or e-mail).
                        "code" -> driver.type(StubServer.lastCode(arg) ?: error("no code sent to $arg"))
                        "pick" -> driver.pick(arg.takeIf { it.isNotBlank() }?.let(::File))
                        "grant" -> driver.grant(if ('.' in arg) arg else "android.permission.$arg")
                        "scan" -> driver.scan(arg)
                        "location" -> arg.split(' ').map { it.toDouble() }.let { driver.locate(it[0], it[1]) }
                        // The stand-in device sends what the real one sends when its user asks.
                        "device" -> when (arg) {
                            "findphone on" -> driver.device.findPhone(true)
                            "findphone off" -> driver.device.findPhone(false)
                            "weather" -> driver.device.requestWeather()
                            else -> error("unknown device step: $arg")
                        }
                        "back" -> driver.back()
                        "wait" -> driver.settle(arg.toLong())
                        "shot" -> look(driver, arg)
                        else -> error("unknown step: $line")
                    }
                    driver.settle(500)
                }
            look(driver, "end")
        } finally {
            driver.stop()
            state.deleteRecursively()
            // A file the app's libraries remove while this copies is left out, not an error.
            dataDir.copyRecursively(state, overwrite = true) { f, e -> if (f.exists()) throw e else OnErrorAction.SKIP }
        }
    }

    private fun look(driver: AppDriver, name: String) {
        val png = File(screens, "$name.png")
        driver.shot(png)
        println("== $name (${png.path})")
        driver.texts().forEach { println("   $it") }
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
            lastToast = it
            println("   toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        driver.alert().takeIf { it != lastAlert }?.let {
            lastAlert = it
            println("   phone: $it")
        }
    }
}
