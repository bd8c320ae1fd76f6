/*
 * Downloads a dial binary with an HTTP GET into memory, reporting fractional progress and wrapping
 * any failure in a Result. The URL path must end in .bin, and non-2xx responses or text content
 * types are rejected before the body is read. Once connected, the connection is disconnected
 * whether reading succeeds or throws.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.log.AppLogUtils
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal fun downloadDialBinary(
    url: String,
    onProgress: (Float) -> Unit,
): Result<ByteArray> = runCatching {
    // An unparsable URL yields an empty path, so the require below fails with its own message
    // before the second URL construction is reached.
    val path = runCatching { URL(url).path }.getOrDefault("")
    require(path.endsWith(".bin", ignoreCase = true)) { "downloadUrl is not .bin: $url" }

    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 20000
        readTimeout = 30000
        instanceFollowRedirects = true
    }
    connection.connect()

    try {
        val code = connection.responseCode
        val contentType = connection.contentType
        val contentLength = connection.contentLengthLong
        AppLogUtils.d("SetDialFlow", "binary download response: httpCode=$code, contentType=$contentType, contentLength=$contentLength, url=$url")
        if (code !in 200..299) {
            throw IllegalStateException("download httpCode=$code")
        }
        if (!contentType.isNullOrBlank() && contentType.startsWith("text/", ignoreCase = true)) {
            throw IllegalStateException("unexpected contentType=$contentType")
        }

        BufferedInputStream(connection.inputStream).use { input ->
            val outputStream = ByteArrayOutputStream(if (contentLength > 0L) contentLength.toInt() else 8 * 1024)
            val buffer = ByteArray(8 * 1024)
            var downloaded = 0L
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                outputStream.write(buffer, 0, read)
                downloaded += read
                // Progress is reported only when the length is known; for example, 4096 of 16384
                // bytes gives 0.25, clamped to 1 if more bytes arrive than declared.
                if (contentLength > 0) {
                    onProgress((downloaded.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f))
                }
            }
            outputStream.toByteArray()
        }
    } finally {
        connection.disconnect()
    }
}
