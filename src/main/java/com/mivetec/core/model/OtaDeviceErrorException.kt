/*
 * Device-reported OTA error. The message shows the command code as four lowercase hex digits, so
 * 26 becomes 0x001a.
 */
package com.mivetec.core.model

class OtaDeviceErrorException(
    val commandCode: Short,
    val errorCode: ErrorCode,
    val rawCode: Int,
    val payload: ByteArray,
) : OtaException(
    "OTA device error on 0x${commandCode.toUShort().toString(16).padStart(4, '0')}: ${errorCode.meaning} ($rawCode)",
)
