package com.mivetec.core.model

import kotlin.text.toHexString
import no.nordicsemi.android.support.v18.scanner.ScanResult
import timber.log.Timber

data class DeviceWrapper(
    val scanResult: ScanResult
) {

    // Device name
    val deviceName: String = scanResult.scanRecord?.deviceName ?: "N/A"

    // Device address
    val address: String = scanResult.device.address

    // Device type
    var type = 0
        private set

    // Box power
    var boxBattery: Byte = 0
        private set

    // Left headset power
    var leftBattery: Byte = 0
        private set

    // Right headset power
    var rightBattery: Byte = 0
        private set

    // Dial ID
    var imageId: Int = 0
        private set

    // Device type as 8-digit uppercase hex
    @OptIn(ExperimentalStdlibApi::class)
    val deviceType: String
        get() = type.toHexString().padStart(8, '0').uppercase()

    // Dial ID as 8-digit uppercase hex
    @OptIn(ExperimentalStdlibApi::class)
    val dialId: String
        get() = imageId.toHexString().padStart(8, '0').uppercase()

    init {
        // Parse device parameters from the advertisement data
        val advData = scanResult.toAdvData()
        if (advData != null) {
            Timber.d(advData.toString())

            type = advData.type
            boxBattery = advData.boxBattery
            leftBattery = advData.leftBattery
            rightBattery = advData.rightBattery
            imageId = advData.imageId
        }
    }

}
