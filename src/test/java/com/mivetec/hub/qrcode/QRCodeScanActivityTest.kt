/*
 * Launches the scan activity with the intent built by the QRCodeScanner contract and feeds it a
 * decoded QR result directly, bypassing the camera. It then reads the activity's result through
 * the same contract's parseResult. The camera permission and the CameraX configuration are set
 * before the activity is built, because setup runs its creation steps.
 */
package com.mivetec.hub.qrcode

import android.Manifest
import android.app.Application
import android.graphics.ImageFormat
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.king.camera.scan.AnalyzeResult
import com.king.camera.scan.FrameMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The scan page hands the decoded text back through QRCodeScanner's contract; leaving it gives null. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QRCodeScanActivityTest {
    @Test
    fun decodedTextIsTheScanResult() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted before the activity is built, so its camera setup runs with the permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // What camera-camera2's manifest entry (MetadataHolderService) gives an app that merges it.
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        val contract = QRCodeScanner()
        // The intent comes from the contract itself, so the activity starts exactly as a launcher
        // for this contract would start it.
        val controller = Robolectric.buildActivity(QRCodeScanActivity::class.java, contract.createIntent(app, Unit))
        // The theme is applied before setup() runs onCreate, because a theme must be in place
        // before the content is inflated.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar)
        val activity = controller.setup().get()

        val qr = Result("AA:BB:CC:DD:EE:03", null, null, BarcodeFormat.QR_CODE)
        // The frame is empty with zero metadata; only the Result's text should reach the caller.
        activity.onScanResultCallback(AnalyzeResult(ByteArray(0), ImageFormat.NV21, FrameMetadata(0, 0, 0), qr))

        // Handling one result ends the page, so the result code and intent are already set on the
        // shadow.
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals("AA:BB:CC:DD:EE:03", contract.parseResult(shadow.resultCode, shadow.resultIntent))
        // A cancelled result with no intent maps to null, which is what a user leaving the page
        // produces.
        assertNull(contract.parseResult(android.app.Activity.RESULT_CANCELED, null))
    }
}
