/*
 * Holds one immutable snapshot of the device's settings and battery levels, each with a default so
 * a complete model exists before any value is read from the device; changes are made by building a
 * new copy of the data class.
 */
package com.mivetec.core.usecase

import com.mivetec.core.model.ANC
import com.mivetec.core.model.EQ
import com.mivetec.core.model.Language
import com.mivetec.core.model.MenuStyle
import com.mivetec.core.model.PlayMode
import com.mivetec.core.model.ScreenBrightnessLevel

/**
 * Device state model with each attribute default value.
 */
data class DeviceStateModel(
    val language: Language = Language.ZH,
    val eq: EQ = EQ.OFF,
    val anc: ANC = ANC.OFF,
    val volume: Int = 100,
    val headphonesMode: PlayMode = PlayMode.MUSIC,
    val screenBrightness: Int = 100,
    val screenBrightnessLevel: ScreenBrightnessLevel = ScreenBrightnessLevel.LOW,
    val lockScreenId: Int = 0,
    val backgroundId: Int = 0,
    val dialId: Int = 0,
    val leftBattery: Int = 100,
    val rightBattery: Int = 100,
    val boxBattery: Int = 100,
    val menuStyle: MenuStyle = MenuStyle.VERTICAL_LIST,
    val screenHoldOnTime: Int = 100,
    val photoPreviewEnabled: Boolean = false,
) {
    /**
     * Dial id as an uppercase hex string with length of 8,
     * padded with leading zeros.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun dialIdHexString(): String {
        // An Int's toHexString always gives all eight digits, so dialId 255 becomes "000000ff" and
        // then "000000FF", and -1 becomes "FFFFFFFF".
        return dialId.toHexString().padStart(8, '0').uppercase()
    }
}
