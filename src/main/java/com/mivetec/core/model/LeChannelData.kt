/*
 * Sealed wrapper for channel payloads; its Data variant holds the raw bytes.
 */
package com.mivetec.core.model

internal sealed class LeChannelData {
    class Data(val byteArray: ByteArray) : LeChannelData()
}
