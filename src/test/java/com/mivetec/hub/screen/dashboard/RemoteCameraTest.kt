/*
 * Exercises the dashboard's remote-camera handling under Robolectric by calling its handler
 * function and delegate directly with hand-built Compose state and atomics, then reading those
 * holders back. A device-initiated config request is answered through its respond callback, which
 * records each decision and returns a failure so nothing follows the answer. The tests expect one
 * answer per request and a reject once camera permission is off. A private Screen helper builds
 * the delegate from state holders kept as fields, so tests can drive state changes and lens
 * actions and then read the streaming flags, countdown, capture result and lens. The global
 * remoteCameraFrameSource may be swapped inside a test and is restored after each one.
 */
package com.mivetec.hub.screen.dashboard

import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.test.core.app.ApplicationProvider
import com.mivetec.core.model.PhotoPreviewConfig
import com.mivetec.core.model.PhotoPreviewConfigDecision
import com.mivetec.core.model.PhotoPreviewDataFormat
import com.mivetec.core.model.PhotoPreviewInitiator
import com.mivetec.core.model.PhotoPreviewLensAction
import com.mivetec.core.model.PhotoPreviewLensActionRequest
import com.mivetec.core.model.PhotoPreviewRequest
import com.mivetec.core.model.PhotoPreviewState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Remote camera: config approval, streaming gate, countdown capture and lens switch. */
@RunWith(RobolectricTestRunner::class)
class RemoteCameraTest {
    /**
     * One config is reused by every approval request, so the decisions differ only by request
     * timestamp and permission.
     */
    private val config = PhotoPreviewConfig(100, 240, 240, 0, 900, PhotoPreviewDataFormat.JPEG, 20_000)

    @After
    fun restoreFrameSource() {
        // Resets the global frame source to reading the bitmap of whatever it is given, so a test
        // that swaps in a fixed frame does not leak into the next test in the same process.
        remoteCameraFrameSource = { it?.bitmap }
    }

    /**
     * Builds a device-initiated request stamped `at`; its respond lambda appends each decision to
     * the shared list and returns a failure, so the test sees the decision without any session
     * starting from it.
     */
    private fun request(decisions: MutableList<PhotoPreviewConfigDecision>, at: Long) =
        PhotoPreviewRequest.ConfigApprovalRequested(config, PhotoPreviewInitiator.DEVICE, at, respond = {
            decisions += it
            Result.failure(IllegalStateException("no session in this test"))
        })

    @Test
    fun deviceConfigIsAcceptedOnceWithCameraPermissionElseRejected() = runTest {
        val decisions = mutableListOf<PhotoPreviewConfigDecision>()
        // One handledAt holder is shared by all three calls, so whatever the handler records there
        // carries over between calls; the assertions expect the repeat of `first` to add no
        // decision.
        val handledAt = mutableStateOf(0L)
        val permission = mutableStateOf(true)
        val active = mutableStateOf<PhotoPreviewConfig?>(null)
        val first = request(decisions, 1L)
        handleConfigApprovalRequest(0L, handledAt, mutableStateOf(false), permission, active, first, "test")
        // The same request reaching the screen a second time is not answered again.
        handleConfigApprovalRequest(0L, handledAt, mutableStateOf(false), permission, active, first, "test")
        // With permission turned off, a request with a new timestamp (2) must still be answered,
        // this time with a Reject.
        permission.value = false
        handleConfigApprovalRequest(0L, handledAt, mutableStateOf(false), permission, active, request(decisions, 2L), "test")
        // Three calls give two decisions: Accept for the first request, nothing for its repeat,
        // Reject for the later request without permission.
        assertEquals(2, decisions.size)
        assertEquals(PhotoPreviewConfigDecision.Accept, decisions[0])
        assertTrue(decisions[1] is PhotoPreviewConfigDecision.Reject)
    }

    /**
     * Keeps the state holders the tests read, so streaming, sending, countdown, in-flight capture,
     * shown image and lens can be checked after each call; the delegate's coroutines run in the
     * scope passed in, here the test scope.
     */
    private class Screen(scope: kotlinx.coroutines.CoroutineScope) {
        val streaming = AtomicBoolean(false)
        val sending = AtomicBoolean(false)
        val state = mutableStateOf(PhotoPreviewState.IDLE)
        val shown = mutableStateOf<ImageBitmap?>(null)
        val buttonSeconds = mutableStateOf(0)
        val countdown = mutableStateOf<Int?>(null)
        val inFlight = mutableStateOf(false)
        val lens = mutableStateOf(CameraSelector.LENS_FACING_BACK)
        /**
         * Arguments are positional in the delegate's constructor order; the holders created inline
         * are not read by any test.
         */
        val delegate = RemoteCameraPhotoPreviewDelegate(
            0L, mutableStateOf(null), mutableStateOf(true), scope, streaming, sending, AtomicBoolean(true), state,
            shown, buttonSeconds, countdown, inFlight, AtomicReference(null),
            ApplicationProvider.getApplicationContext(), mutableStateOf<PreviewView?>(null), lens
        )
    }

    @Test
    fun framesFlowOnlyWhileStreamingWithPermission() = runTest {
        val screen = Screen(this)
        screen.delegate.onPhotoPreviewStateChanged(PhotoPreviewState.STREAMING)
        // runCurrent runs the work the state change scheduled at the current virtual time, after
        // which sending must be on.
        testScheduler.runCurrent()
        assertTrue(screen.sending.get())
        // Revoking stream permission must stop sending at once while the preview state stays
        // STREAMING.
        screen.delegate.onPhotoPreviewStreamPermissionChanged(false)
        assertFalse(screen.sending.get())
        assertEquals(PhotoPreviewState.STREAMING, screen.state.value)
    }

    @Test
    fun deviceCaptureCountsDownThenKeepsThePhotoAndLensRequestFlips() = runTest {
        // Robolectric has no camera: a plain frame stands in for the preview.
        remoteCameraFrameSource = { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888) }
        val screen = Screen(this)
        // One SWITCH_CAMERA request flips the lens from back to front.
        screen.delegate.onPhotoPreviewLensActionRequested(PhotoPreviewLensActionRequest(PhotoPreviewLensAction.SWITCH_CAMERA))
        assertEquals(CameraSelector.LENS_FACING_FRONT, screen.lens.value)
        // The capture asks for 2 seconds; each loop pass runs due work, records the shown
        // countdown, then advances one virtual second, so the expected trace is 2 then 1.
        screen.delegate.onPhotoPreviewLensActionRequested(PhotoPreviewLensActionRequest(PhotoPreviewLensAction.CAPTURE, 2))
        val seen = mutableListOf<Int>()
        repeat(2) {
            testScheduler.runCurrent()
            screen.countdown.value?.let { seen += it }
            testScheduler.advanceTimeBy(1000)
        }
        // The capture finishes partly outside the test scheduler, so this gives it up to 100
        // rounds of about 20 ms real time, draining the main looper and the scheduler each round;
        // once inFlight clears, the remaining rounds do nothing.
        repeat(100) {
            if (!screen.inFlight.value) return@repeat
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
            testScheduler.advanceUntilIdle()
        }
        assertEquals(listOf(2, 1), seen)
        // The requested 2 seconds stay on the button after the capture, and the captured frame is
        // left shown.
        assertEquals(2, screen.buttonSeconds.value)
        assertFalse(screen.inFlight.value)
        assertNotNull(screen.shown.value)
    }
}
