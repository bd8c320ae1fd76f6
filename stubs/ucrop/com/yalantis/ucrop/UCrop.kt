// Stand-in for uCrop (com.yalantis.ucrop), which no registry serves in a fitting version. Only the
// members this app calls are here. It really crops: UCropActivity cuts the largest centred area of
// the requested aspect ratio out of the source image, scales it down to the maximum result size and
// writes it to the destination. There is no crop UI, so the look options are kept but not shown.
package com.yalantis.ucrop

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment

class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    private val extras = android.os.Bundle()

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        extras.putFloat(EXTRA_ASPECT_X, x)
        extras.putFloat(EXTRA_ASPECT_Y, y)
    }

    fun withAspectRatio(x: Int, y: Int): UCrop = withAspectRatio(x.toFloat(), y.toFloat())

    fun withMaxResultSize(width: Int, height: Int): UCrop = apply {
        extras.putInt(EXTRA_MAX_WIDTH, width)
        extras.putInt(EXTRA_MAX_HEIGHT, height)
    }

    fun withOptions(options: Options): UCrop = apply { extras.putAll(options.extras) }

    fun getIntent(context: Context): Intent = Intent(context, UCropActivity::class.java)
        .putExtra(EXTRA_INPUT_URI, source)
        .putExtra(EXTRA_OUTPUT_URI, destination)
        .putExtras(extras)

    fun start(context: Context, fragment: Fragment, requestCode: Int) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(getIntent(context), requestCode)
    }

    class Options {
        internal val extras = android.os.Bundle()

        fun setCompressionFormat(format: Bitmap.CompressFormat) = extras.putString(EXTRA_FORMAT, format.name)
        fun setCompressionQuality(quality: Int) = extras.putInt(EXTRA_QUALITY, quality)
        fun withAspectRatio(x: Float, y: Float) {
            extras.putFloat(EXTRA_ASPECT_X, x)
            extras.putFloat(EXTRA_ASPECT_Y, y)
        }
        // Look and feel of the crop screen; this stand-in has no screen, so they are only kept.
        fun setHideBottomControls(hide: Boolean) = extras.putBoolean("hideBottomControls", hide)
        fun setFreeStyleCropEnabled(enabled: Boolean) = extras.putBoolean("freeStyleCrop", enabled)
        fun setToolbarTitle(title: String?) = extras.putString("toolbarTitle", title)
        fun setToolbarColor(color: Int) = extras.putInt("toolbarColor", color)
        fun setStatusBarColor(color: Int) = extras.putInt("statusBarColor", color)
        fun setToolbarWidgetColor(color: Int) = extras.putInt("toolbarWidgetColor", color)
        fun setDimmedLayerColor(color: Int) = extras.putInt("dimmedLayerColor", color)
        fun setCropFrameColor(color: Int) = extras.putInt("cropFrameColor", color)
        fun setCropGridColor(color: Int) = extras.putInt("cropGridColor", color)
        fun setRootViewBackgroundColor(color: Int) = extras.putInt("rootViewBackgroundColor", color)
    }

    companion object {
        /** Same code and extras as PictureSelector's Crop reads back. */
        const val RESULT_ERROR = 96
        internal const val EXTRA_ERROR = "com.yalantis.ucrop.Error"
        internal const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT_URI = MediaStore.EXTRA_OUTPUT
        internal const val EXTRA_ASPECT_X = "com.yalantis.ucrop.AspectRatioX"
        internal const val EXTRA_ASPECT_Y = "com.yalantis.ucrop.AspectRatioY"
        internal const val EXTRA_MAX_WIDTH = "com.yalantis.ucrop.MaxSizeX"
        internal const val EXTRA_MAX_HEIGHT = "com.yalantis.ucrop.MaxSizeY"
        internal const val EXTRA_FORMAT = "com.yalantis.ucrop.CompressionFormatName"
        internal const val EXTRA_QUALITY = "com.yalantis.ucrop.CompressionQuality"

        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @Suppress("DEPRECATION")
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable
    }
}
