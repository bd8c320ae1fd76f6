/*
 * Holds the layout for a product preview: a background image, two headphone images and a dial
 * foreground placed by its size and top-left offset. apply(ProductInfo) works out the foreground
 * geometry and images from product data. apply(DialDtoNew) swaps only the foreground image. Both
 * return copies, so callers must keep the returned model.
 */
package com.mivetec.hub.screen

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialDtoNew
import com.mivetec.hub.model.cloud.ProductInfo

// 预览视图数据类
data class PreviewModel(
    val productCode: String = "124BFACE", // pdClassCode
    val backgroundImage: Any = R.mipmap.box, // pdLogo
    val foregroundSize: Size = Size.Zero, // dialScale
    val foregroundTopLeft: Offset = Offset.Zero, // dialCoordinate，减半后
    val foregroundImage: Any = 0, // 前景图，默认透明
    val headphoneLeft: Any = R.drawable.con_earphones_black_left, // pdLogoPartLeft
    val headphoneRight: Any = R.drawable.con_earphones_black_right // pdLogoPartRight
) {
    /**
     * Fixed background dimensions; not a constructor parameter, so copy never changes it.
     */
    val backgroundSize: IntSize = IntSize(133, 101)

    // 只有 124BFACE 使用黑色默认图
    private val isBlack: Boolean = productCode == "124BFACE"
    /**
     * These defaults are recomputed on every copy because copy reruns the constructor, so they
     * follow the productCode set by apply.
     */
    val leftDefault: Int = if (isBlack) R.drawable.con_earphones_black_left else R.drawable.con_earphones_white_left
    val rightDefault: Int = if (isBlack) R.drawable.con_earphones_black_right else R.drawable.con_earphones_white_right
    val boxDefault: Int = if (isBlack) R.mipmap.box else R.drawable.con_earphones_whitebox_small

    /**
     * Splits each string on "X" or "x"; a missing or non-numeric part becomes 0.
     */
    fun apply(info: ProductInfo,  updateBackground: Boolean = true): PreviewModel {
        val coord = info.dialCoordinate.split("X", ignoreCase = true)
        val fgCenter = IntOffset(
            coord.getOrNull(0)?.toIntOrNull() ?: 0,
            coord.getOrNull(1)?.toIntOrNull() ?: 0
        )
        // dialProportion is a percentage; an unparsable value falls back to 26.25, giving a scale
        // of 0.2625.
        val dialScale = (info.dialProportion.toFloatOrNull() ?: 26.25f) / 100
        val pdSize = info.pdResolution.split("X", ignoreCase = true)
        val pdW = pdSize.getOrNull(0)?.toIntOrNull() ?: 0
        val pdH = pdSize.getOrNull(1)?.toIntOrNull() ?: 0
        val fgSize = Size(pdW * dialScale, pdH * dialScale)
        // The coordinate is the dial center, so half the scaled size is subtracted: center (66,
        // 50), resolution 240X240 and proportion 25 give a 60x60 size and top-left (36, 20).
        val left = fgCenter.x - fgSize.width / 2
        val top = fgCenter.y - fgSize.height / 2
        val fgTopLeft = Offset(left, top)

        AppLogUtils.d(
            "ProductPreviewTrace",
            "apply(ProductInfo): dialCoordinate=${info.dialCoordinate}, pdResolution=${info.pdResolution}, " +
                "dialProportion=${info.dialProportion}, center=$fgCenter, fgSize=$fgSize, leftTop=$fgTopLeft"
        )

        // productCode always takes pdClassCode, even when blank. Images keep their current values
        // when the product fields are blank, and backgroundImage also keeps its value when
        // updateBackground is false.
        return copy(
            productCode = info.pdClassCode,
            backgroundImage = if (updateBackground && info.pdLogo.isNotBlank()) info.pdLogo else backgroundImage,
            foregroundSize = fgSize,
            foregroundTopLeft = fgTopLeft,
            headphoneLeft = if (info.pdLogoPartLeft.isNotBlank()) info.pdLogoPartLeft else headphoneLeft,
            headphoneRight = if (info.pdLogoPartRight.isNotBlank()) info.pdLogoPartRight else headphoneRight
        )
    }

    /**
     * Only the foreground image changes; geometry from an earlier apply(ProductInfo) is kept.
     */
    fun apply(data: DialDtoNew): PreviewModel {
        return copy(foregroundImage = data.logo)
    }


}
