/*
 * Wraps a byte array as a MergeResult whose equality and hash follow the array's contents, so two
 * segments holding equal bytes compare equal.
 */
package com.ixreno.core

class ByteSegment(val bytes: ByteArray): MergeResult {
    override fun toString(): String {
        return "Segment(bytes=${bytes.toHexString()})"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ByteSegment

        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        return bytes.contentHashCode()
    }


}
