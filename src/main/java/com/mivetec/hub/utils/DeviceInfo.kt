/*
 * Holds optional device details. Most fields default to null, but rightBattery, type, imageId and
 * periodicAdvertisingInterval default to zero and isConnectable defaults to false.
 */
package com.mivetec.hub.utils

data class DeviceInfo(
    val address: String? = null,
    val deviceName: String? = null,
    val boxBattery: Byte? =  null,
    val leftBattery: Byte? = null,
    val rightBattery: Byte? = 0,
    val type: Int? = 0,
    val deviceType: String? = null,
    val dialId: String? = null,
    val imageId: Int? = 0,
    val isConnectable : Boolean? = false,
    val periodicAdvertisingInterval : Int? = 0,
    val imgUrl: String? = null
)
