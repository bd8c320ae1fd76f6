// Stand-in for the Bluetrum ABParTool library (com.bluetrum.abpartool.ParTool), which no registry
// serves. It is not the vendor's PAR encoder: it turns the image into a plain picture block the
// device stand-in can read back: "PAR1", width u16 LE, height u16 LE, a flags byte
// (bit0 runAlpha, bit1 useFilter, bit2 supportRotate), then one RGB565 LE pixel per point,
// followed by an alpha byte per pixel when runAlpha is set.
package com.bluetrum.abpartool

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

object ParTool {
    /** Returns null when the bytes are not a decodable image. */
    @JvmStatic
    fun imageDataToPar(
        imageData: ByteArray,
        runAlpha: Boolean,
        useFilter: Boolean,
        supportRotate: Boolean,
    ): ByteArray? {
        val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size) ?: return null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = ByteArrayOutputStream(9 + pixels.size * 3)
        out.write("PAR1".toByteArray())
        out.write(w and 0xFF); out.write(w shr 8 and 0xFF)
        out.write(h and 0xFF); out.write(h shr 8 and 0xFF)
        out.write((if (runAlpha) 1 else 0) or (if (useFilter) 2 else 0) or (if (supportRotate) 4 else 0))
        for (p in pixels) {
            val rgb565 = ((p shr 19 and 0x1F) shl 11) or ((p shr 10 and 0x3F) shl 5) or (p shr 3 and 0x1F)
            out.write(rgb565 and 0xFF); out.write(rgb565 shr 8)
        }
        if (runAlpha) pixels.forEach { out.write(it ushr 24) }
        return out.toByteArray()
    }
}
