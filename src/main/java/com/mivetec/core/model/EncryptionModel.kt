/*
 * Applies an optional one-byte XOR to payloads and passes other algorithms through unchanged;
 * since XOR undoes itself, encrypt and decrypt give the same bytes for one key.
 */
package com.mivetec.core.model

import kotlin.experimental.xor

data class EncryptionModel(
    val algorithm: EncryptionAlgorithm = EncryptionAlgorithm.PLAINTEXT,
    val xorValue: Byte? = null,
) {
    fun encrypt(raw: ByteArray): ByteArray {
        return when (algorithm) {
            EncryptionAlgorithm.XOR -> {
                // A null key falls back to zero, which changes nothing, e.g. 0x5A xor 0x00 = 0x5A.
                val byte = xorValue ?: 0x00.toByte()
                raw.map { (it xor byte) }.toByteArray()
            }
            else -> raw
        }
    }

    fun decrypt(data: ByteArray): ByteArray {
        return when (algorithm) {
            EncryptionAlgorithm.XOR -> {
                data.map { it xor (xorValue ?: 0) }.toByteArray()
            }
            else -> data
        }
    }
}
