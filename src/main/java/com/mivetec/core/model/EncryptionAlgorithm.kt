/*
 * Cipher choices from key exchange, matched by their protocol byte.
 */
package com.mivetec.core.model

/** 密钥交换协商出的加密算法。 */
enum class EncryptionAlgorithm(val value: Byte) {
    PLAINTEXT(0x00),
    XOR(0x01);

    companion object {
        /**
         * Returns null for an unknown byte.
         */
        fun fromValue(value: Byte): EncryptionAlgorithm? = entries.firstOrNull { it.value == value }
    }
}
