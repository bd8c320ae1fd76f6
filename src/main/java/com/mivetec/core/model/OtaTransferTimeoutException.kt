/*
 * OTA timeout failure that records the sent and total byte counts at that point.
 */
package com.mivetec.core.model

class OtaTransferTimeoutException(
    val sentBytes: Int,
    val totalBytes: Int,
) : OtaException("OTA transfer timeout: sent=$sentBytes, total=$totalBytes")
