/*
 * OTA failure that records the sent and total byte counts when the transfer stopped.
 */
package com.mivetec.core.model

class OtaTransferIncompleteException(
    val sentBytes: Int,
    val totalBytes: Int,
) : OtaException("OTA transfer stopped before completion: sent=$sentBytes, total=$totalBytes")
