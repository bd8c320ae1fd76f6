/*
 * Converts MAC address text from typed input or scanned QR payloads into the uppercase
 * colon-separated form. extractFromQrCode cuts out the value that follows "mac=" and passes it to
 * normalize. normalize checks colon-separated input directly and sends any other input to
 * formatHexString. Each of the three public or helper entry points catches exceptions and returns
 * null instead of throwing. BluetoothAdapter.checkBluetoothAddress decides whether a result is
 * valid. The object holds no state.
 */
package com.mivetec.hub.util

import android.bluetooth.BluetoothAdapter

import java.math.BigInteger
import java.util.Locale

/**
 * Mac地址格式化工具类
 * 处理各种格式的Mac地址转换
 */
object MacAddressFormatter {

    /**
     * 将各种格式的Mac地址统一转换为标准格式
     * 
     * @param macAddress 输入的Mac地址
     * @return 标准的Mac地址格式 (XX:XX:XX:XX:XX:XX) 或 null
     */
    fun normalize(macAddress: String?): String? {
        if (macAddress.isNullOrBlank()) {
            return null
        }
        
        return try {
            val cleaned = macAddress.trim()
            
            // Only the colon decides the branch, so input like "AA-BB-CC-DD-EE-FF" goes to
            // formatHexString. There BigInteger fails to parse the dashes, and the result is null.
            when {
                // 已经是标准格式 XX:XX:XX:XX:XX:XX
                cleaned.contains(":") -> {
                    // checkBluetoothAddress accepts only uppercase hex digits, so
                    // "aa:bb:cc:dd:ee:ff" passes only after this conversion.
                    val upper = cleaned.uppercase(Locale.ROOT)
                    if (isValidMacAddress(upper)) upper else null
                }
                
                // 十六进制字符串格式
                else -> formatHexString(cleaned)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 将十六进制字符串转换为MAC地址格式
     */
    @OptIn(ExperimentalStdlibApi::class)
    private fun formatHexString(hexString: String): String? {
        return try {
            val cleaned = hexString.uppercase(Locale.ROOT)

            // 12位十六进制字符串直接按两位分组
            if (cleaned.length == 12) {
                // For example, "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                val result = cleaned.chunked(2).joinToString(":")
                if (isValidMacAddress(result)) return result
            }

            // 使用BigInteger转换
            val bigInt = BigInteger(cleaned, 16)
            // The bytes come from the numeric value, so leading zero digits are lost.
            // "12233445566" (11 digits) gives 01 22 33 44 55 66 and passes the check. Ten digits
            // give five bytes and fail. Non-hex text throws NumberFormatException, which is caught
            // below.
            val byteArray = bigInt.toByteArray()
            val addressBytes = byteArray.map { it.toHexString().uppercase(Locale.ROOT).padStart(2, '0') }
            val result = addressBytes.joinToString(":")
            // Results that do not have exactly six groups, such as those from shorter or longer
            // values, give null here.
            if (isValidMacAddress(result)) result else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 验证Mac地址格式是否有效
     */
    private fun isValidMacAddress(macAddress: String): Boolean {
        // This requires exactly 17 characters: six uppercase hex pairs separated by colons.
        return BluetoothAdapter.checkBluetoothAddress(macAddress)
    }
    
    /**
     * 从二维码内容中提取并转换Mac地址
     * 支持多种输入格式
     */
    fun extractFromQrCode(qrContent: String?): String? {
        if (qrContent.isNullOrBlank()) {
            return null
        }
        
        return try {
            when {
                // 包含 mac= 参数的格式
                qrContent.contains("mac=", ignoreCase = true) -> {
                    // The split ignores case, so "MAC=" also matches. When "mac=" appears more
                    // than once, last() takes the text after the final one.
                    val parts = qrContent.split("mac=", ignoreCase = true)
                    if (parts.size >= 2) {
                        // For example, "id=3&mac=aabbccddeeff&v=1" gives "aabbccddeeff", which
                        // normalize returns as "AA:BB:CC:DD:EE:FF".
                        val macPart = parts.last().split("&", "?").first()
                        normalize(macPart)
                    } else {
                        normalize(qrContent)
                    }
                }
                
                // 纯Mac地址格式
                else -> normalize(qrContent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
