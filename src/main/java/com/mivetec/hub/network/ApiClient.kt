/*
 * Sends HTTP calls through one shared OkHttp client and returns each result as an ApiResponseBody,
 * turning exceptions into code -1 replies. request and requestMultipart share one path. They add a
 * locale-based Accept-Language unless the caller gives one, then the caller's headers and a bearer
 * token from UserStore. They run on the IO dispatcher, parse the body with Gson, and tell
 * UserStore of an expired token on code 4011. GET calls move a JSON body into query parameters,
 * and watchface calls log their headers with the token masked.
 */
package com.mivetec.hub.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.utils.AppLocaleManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// =================== API客户端 ===================
object ApiClient {
    private const val ACCEPT_LANGUAGE = "Accept-Language"

    /**
     * The system property that points every cloud host (this API, the weather, the ad config and
     * the legal pages) at one other server, e.g. "http://127.0.0.1:8080". Unset, each keeps its own
     * default.
     */
    const val BASE_URL_PROPERTY = "hub.cloud.baseUrl"

    /**
     * A getter, not a stored value, so a property set after start-up still takes effect on the
     * next access.
     */
    val BASE_URL: String get() = baseUrlOr("https://api.example")

    /** The base URL the setting gives, without a trailing "/", else [default]. */
    fun baseUrlOr(default: String): String =
        System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: default

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every call so connections are reused; connect, read and write each
     * time out after 15 seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private const val WATCHFACE_HEADER_LOG_TAG = "OtherWallpaperIO"

    private val gson = Gson()
    /**
     * Captured once through a TypeToken so Gson keeps the generic ApiResponseBody type when
     * parsing replies.
     */
    private val responseBodyType = object : TypeToken<ApiResponseBody<Any>>() {}.type

    /**
     * Only the watchface list, detail and recommend paths get their request headers logged;
     * matching is by substring anywhere in the URL.
     */
    private fun shouldLogWatchfaceHeaders(url: String): Boolean =
        url.contains("/api/v1/watchface/list") ||
            url.contains("/api/v1/watchface/detail/") ||
            url.contains("/api/v1/watchface/recommend")

    /**
     * Only Authorization values are changed. Tokens of up to 10 characters keep 2 at each end and
     * longer ones keep 6 and 4, so "abcdefghijklmnop" logs as "Bearer abcdef***mnop". A non-bearer
     * value is hidden fully.
     */
    private fun maskHeaderValue(name: String, value: String): String {
        if (!name.equals("Authorization", ignoreCase = true)) return value
        val raw = value.trim()
        if (!raw.startsWith("Bearer ", ignoreCase = true)) return "***"
        val token = raw.substringAfter("Bearer ").trim()
        if (token.isBlank()) return "Bearer ***"
        if (token.length <= 10) {
            return "Bearer ${token.take(2)}***${token.takeLast(2)}"
        }
        return "Bearer ${token.take(6)}***${token.takeLast(4)}"
    }

    /**
     * Sorted names give a stable order; values repeated under one name are joined with commas
     * after masking.
     */
    private fun dumpHeadersForLog(req: Request): String {
        val names = req.headers.names().sorted()
        if (names.isEmpty()) return "{}"
        return names.joinToString(prefix = "{", postfix = "}") { name ->
            val values = req.headers.values(name)
            val rendered = values.joinToString(",") { maskHeaderValue(name, it) }
            "$name=$rendered"
        }
    }

    /**
     * Read on each request, so a language change applies to the next call without rebuilding
     * anything.
     */
    private fun localeLanguageTag(context: Context): String {
        val persistedLanguage = AppLocaleManager.getPersistedLanguage(context)
        // Follow-system uses the system locale current at request time
        val tag = if (AppLocaleManager.isFollowSystem(persistedLanguage)) {
            context.resources.configuration.locales[0]
        } else {
            Locale.forLanguageTag(persistedLanguage)
        }.toLanguageTag()

        return tag.ifBlank { "en-US" }
    }

    /**
     * Gson reads JSON numbers in a Map<String, Any> as Double, so 5 would render as "5.0". Whole
     * finite values print as longs ("5"), while 2.5, NaN and non-numbers use toString.
     */
    private fun toQueryParamValue(value: Any): String {
        return if (value is Number) {
            val d = value.toDouble()
            if (d.isFinite() && d % 1.0 == 0.0) {
                d.toLong().toString()
            } else {
                value.toString()
            }
        } else {
            value.toString()
        }
    }

    /**
     * The blocking execute call runs on the IO dispatcher; a bad URL, a timeout or malformed JSON
     * all end in the catch below with the exception's message.
     */
    suspend fun request(
        method: String,
        url: String,
        jsonBody: String? = null,
        context: Context,
        headers: Map<String, String>? = emptyMap(),
    ): ApiResponseBody<Any> = withContext(Dispatchers.IO) {
        try {
            val token = UserStore.getToken(context)
            val builder = Request.Builder().url(url)
            val hasLanguageHeader = headers.hasHeaderIgnoreCase(ACCEPT_LANGUAGE)
            if (hasLanguageHeader.not()) {
                builder.addHeader(ACCEPT_LANGUAGE, localeLanguageTag(context))
            }
            // addHeader appends rather than replaces, so these and the token header below are
            // added alongside any same-named header.
            headers?.forEach { (key, value) -> builder.addHeader(key, value) }
            if (token.isNotEmpty()) {
                builder.addHeader("Authorization", "Bearer $token")
            }
            val reqBuilder = when (method.uppercase()) {
                "GET" -> {
                    // An unparsable URL ends the call with code -1 before any network traffic.
                    val httpUrl = url.toHttpUrlOrNull()
                        ?: return@withContext ApiResponseBody<Any>(-1, null, "invalid url")
                    val urlBuilder = httpUrl.newBuilder()
                    // The JSON object becomes query parameters on the URL; entries with null
                    // values are dropped, and no request body is sent.
                    if (!jsonBody.isNullOrBlank()) {
                        val map =
                            gson.fromJson<Map<String, Any>>(
                                jsonBody,
                                object : TypeToken<Map<String, Any>>() {}.type
                            )
                        map?.forEach { (key, value) ->
                            if (value != null) {
                                urlBuilder.addQueryParameter(key, toQueryParamValue(value))
                            }
                        }
                    }
                    builder.url(urlBuilder.build()).get()
                }

                "POST" -> builder.post((jsonBody ?: "").toRequestBody(JSON))
                "PUT" -> builder.put((jsonBody ?: "").toRequestBody(JSON))
                "DELETE" -> if (jsonBody != null) builder.delete(jsonBody.toRequestBody(JSON)) else builder.delete()
                else -> return@withContext ApiResponseBody<Any>(0, 12, "")
            }
            val request = reqBuilder.build()

            if (shouldLogWatchfaceHeaders(url)) {
                AppLogUtils.d(
                    WATCHFACE_HEADER_LOG_TAG,
                    "request headers: method=${method.uppercase()} url=${request.url} headers=${dumpHeadersForLog(request)}"
                )
            }

            // use closes the response after its body is read once as a string.
            val resp = client.newCall(request).execute().use { response ->
                val respStr = response.body?.string()
                val parsed = gson.fromJson<ApiResponseBody<Any>>(respStr, responseBodyType)
                if (!response.isSuccessful) {
                    ApiResponseBody(parsed.code, parsed.data, parsed.msg)
                } else {
                    try {
                        parsed ?: ApiResponseBody<Any>(-1, null, "响应为空")
                    } catch (e: Exception) {
                        ApiResponseBody<Any>(-1, null, "解析响应失败: ${e.message ?: "未知错误"}")
                    }
                }
            }
            // A 4011 code in the parsed reply, whether the HTTP status succeeded or not, signals
            // an expired token to UserStore.
            if (resp.code == 4011)
                UserStore.notifyTokenExpired()
            resp
        } catch (e: Exception) {
            ApiResponseBody<Any>(-1, null, e.localizedMessage ?: "unknown error")
        }
    }

    /**
     * Follows the same header and response path as request but always POSTs a multipart form: each
     * form field first, then one file part built from bytes with the given MIME type. No header
     * logging is done here.
     */
    suspend fun requestMultipart(
        url: String,
        context: Context,
        formFields: Map<String, String>,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        headers: Map<String, String>? = emptyMap(),
    ): ApiResponseBody<Any> = withContext(Dispatchers.IO) {
        try {
            val token = UserStore.getToken(context)
            val builder = Request.Builder().url(url)
            val hasLanguageHeader = headers.hasHeaderIgnoreCase(ACCEPT_LANGUAGE)
            if (hasLanguageHeader.not()) {
                builder.addHeader(ACCEPT_LANGUAGE, localeLanguageTag(context))
            }
            headers?.forEach { (key, value) -> builder.addHeader(key, value) }
            if (token.isNotEmpty()) {
                builder.addHeader("Authorization", "Bearer $token")
            }

            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for ((k, v) in formFields) {
                multipartBuilder.addFormDataPart(k, v)
            }
            multipartBuilder.addFormDataPart(
                fileFieldName,
                fileName,
                bytes.toRequestBody(mimeType.toMediaType())
            )

            val request = builder.post(multipartBuilder.build()).build()
            val resp = client.newCall(request).execute().use { response ->
                val respStr = response.body?.string()
                val parsed = gson.fromJson<ApiResponseBody<Any>>(respStr, responseBodyType)
                if (!response.isSuccessful) {
                    ApiResponseBody(parsed.code, parsed.data, parsed.msg)
                } else {
                    try {
                        parsed ?: ApiResponseBody<Any>(-1, null, "响应为空")
                    } catch (e: Exception) {
                        ApiResponseBody<Any>(-1, null, "解析响应失败: ${e.message ?: "未知错误"}")
                    }
                }
            }
            if (resp.code == 4011)
                UserStore.notifyTokenExpired()
            resp
        } catch (e: Exception) {
            ApiResponseBody<Any>(-1, null, e.localizedMessage ?: "unknown error")
        }
    }
}
