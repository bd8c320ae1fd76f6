/*
 * Plugs UCrop into the picture selector as its crop engine. When the picker hands over a chosen
 * image, UCrop is launched from the given fragment. It uses a fixed crop frame of
 * screenHeight:screenWidth and JPEG output. The result size is capped at three times those swapped
 * screen dimensions. The result is delivered back to that fragment under the supplied requestCode.
 */
package com.mivetec.hub.screen.dial

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.fragment.app.Fragment
import com.luck.picture.lib.engine.CropFileEngine
import com.yalantis.ucrop.UCrop

/**
 * Triggers UCrop when the user picks a photo in the gallery picker.
 *
 * The crop frame aspect is screenHeight:screenWidth.
 */
internal class PictureSelectorUCropEngine(
    private val screenWidth: Int,
    private val screenHeight: Int
) : CropFileEngine {

    /**
     * Width and height are swapped here to match the swapped aspect ratio. For a 240x280 screen
     * the cap is 840x720, which has the same 280:240 proportion as the crop frame.
     */
    private val outputWidth = screenHeight * OUTPUT_SCALE
    private val outputHeight = screenWidth * OUTPUT_SCALE

    override fun onStartCrop(
        fragment: Fragment,
        srcUri: Uri,
        destinationUri: Uri,
        dataSource: ArrayList<String>,
        requestCode: Int
    ) {
        val options = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(95)
            setHideBottomControls(true)
            // Free-style cropping is off, so the user cannot change the ratio passed to
            // withAspectRatio.
            setFreeStyleCropEnabled(false)
            setToolbarTitle("裁剪图片")
            setToolbarColor(Color.BLACK)
            setStatusBarColor(Color.BLACK)
            setToolbarWidgetColor(Color.WHITE)
            setDimmedLayerColor(Color.parseColor("#99000000"))
            setCropFrameColor(Color.WHITE)
            setCropGridColor(Color.parseColor("#80FFFFFF"))
            setRootViewBackgroundColor(Color.BLACK)
        }
        // Taking X from the height makes the frame landscape whenever the screen is portrait. For
        // example, a 240x280 screen gives a 280:240 frame.
        val ratioX = screenHeight
        val ratioY = screenWidth
        UCrop.of(srcUri, destinationUri)
            .withAspectRatio(ratioX, ratioY)
            // Output is capped at three times the screen size
            .withMaxResultSize(outputWidth, outputHeight)
            .withOptions(options)
            .start(fragment.requireContext(), fragment, requestCode)
    }

    private companion object {
        const val OUTPUT_SCALE = 3
    }
}
