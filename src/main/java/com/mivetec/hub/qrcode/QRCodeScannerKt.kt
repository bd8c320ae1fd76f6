/*
 * Creates a QR code image of the given content through CodeUtils, with a default size of 300.
 */
@file:JvmName("QRCodeScannerKt")

package com.mivetec.hub.qrcode

import com.king.zxing.util.CodeUtils

internal fun buildQrCode(content: String, size: Int = 300) = CodeUtils.createQRCode(content, size)
