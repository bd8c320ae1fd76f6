/*
 * Runs SplashAdHelper on a bare Activity with an ad config placed in the cache. It pumps the main
 * looper until the completion callback fires. It then checks that the callback ran exactly once
 * and, for the enabled case, that no view is left in the content frame.
 */
package com.mivetec.hub.ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launch-ad flow ends, once, without an ad: the CSJ stand-in serves none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashAdHelperTest {

    private fun runFlow(launchAdJson: String): Pair<Activity, Int> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fresh cached config, so the loader needs no network.
        activity.getSharedPreferences("ad_remote_config", Context.MODE_PRIVATE).edit()
            .putString("json_967219411", """{"version":"t1","env":"production","launch_ad":$launchAdJson}""")
            .putString("version_967219411", "t1")
            .putLong("fetched_at_967219411", System.currentTimeMillis())
            .commit()
        FlavorAdBootstrap.install()
        var completions = 0
        // The callback only counts its calls, so a double completion would show up as a count of
        // 2.
        val helper = SplashAdHelper(activity, "cold_start") { completions++ }
        helper.load()
        // Ten seconds of real time, given in nanoseconds, bound the wait in case the callback
        // never fires.
        val deadline = System.nanoTime() + 10_000_000_000L
        // The clock is not advanced, so the 5 s wait limit cannot be what ends the flow.
        while (completions == 0 && System.nanoTime() < deadline) {
            // Runs the tasks queued on the main looper so the helper's callbacks can progress
            // between the short sleeps.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        helper.release()
        return activity to completions
    }

    /**
     * The content frame of a bare Activity starts empty, so its child count is the number of views
     * the flow left behind.
     */
    private fun Activity.adContainers() =
        findViewById<ViewGroup>(android.R.id.content)!!.childCount

    @Test
    fun csjLoadFailureCompletesOnceAndRemovesTheAdContainer() {
        val (activity, completions) = runFlow("""{"enabled":true,"timeout_seconds":5}""")
        assertEquals(1, completions)
        assertEquals(0, activity.adContainers())
    }

    @Test
    fun disabledLaunchAdCompletesThroughTheNoOpChannel() {
        val (_, completions) = runFlow("""{"enabled":false}""")
        assertEquals(1, completions)
    }
}
