/*
 * Holds a merged packet's code and bytes as a merge result, and overrides equality, hashing and
 * printing so they use the array's contents.
 */
package com.ixreno.core

/**
 * 完整包
 *
 * 拼接成功后的完整数据包
 *
 * @property code 包代码
 * @property bytes 完整的数据内容
 */
data class CompletePackage(
    val code: Short,
    val bytes: ByteArray
) : MergeResult {
    /**
     * Compares the bytes by content, because generated data-class equality would compare array
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as CompletePackage

        if (code != other.code) return false
        if (!bytes.contentEquals(other.bytes)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.toInt()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String {
        // Prints the code as hex padded to four digits.
        return "CompletePackage(code = ${code.toHexString().padStart(length = 4, padChar = '0')}, bytes = ${bytes.toHexString()})"
    }
}
