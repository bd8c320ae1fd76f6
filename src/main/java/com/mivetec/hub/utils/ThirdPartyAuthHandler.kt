/*
 * Exchanges a third-party login credential (WeChat code, QQ token payload or Google ID token) for
 * an app session by posting a JSON body to the backend's third-party OAuth login call. Both public
 * entry points resolve a platform and hand off to one shared routine, which first drops a repeat
 * of the same credential within five seconds, using state shared across all callers of the object.
 * It then builds the request body on an IO coroutine, logs it with secret values masked, and on a
 * 200 reply stores the login data. Every outcome after the duplicate check ends with a Toast and
 * the optional callback, both on the main thread.
 */
package com.mivetec.hub.utils

import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.LoginResponseData
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ThirdPartyAuthHandler {
    private const val TAG = "THIRD_PARTY_AUTH"

    /**
     * The key and timestamp of the last accepted request, read and written together inside the
     * synchronized block of handleCredential.
     */
    @Volatile
    private var lastRequestKey: String? = null
    @Volatile
    private var lastRequestAtMs: Long = 0L

    private const val QQ_APP_ID = "YOUR_QQ_APP_ID"

    /**
     * backendPlatform is sent as the body's "platform" value, and credentialField names an extra
     * body key that repeats the credential for WeChat and Google.
     */
    enum class ThirdPartyPlatform(
        val provider: String,
        val backendPlatform: Int,
        val credentialField: String,
        val displayName: String
    ) {
        WECHAT(provider = "wechat", backendPlatform = 1, credentialField = "code", displayName = "WECHAT"),
        QQ(provider = "qq", backendPlatform = 2, credentialField = "code", displayName = "QQ"),
        GOOGLE(provider = "google", backendPlatform = 4, credentialField = "id_token", displayName = "GOOGLE");

        companion object {
            /**
             * Matching ignores case, so "Google" and "GOOGLE" both resolve to GOOGLE; an unknown
             * name gives null.
             */
            fun fromProvider(provider: String): ThirdPartyPlatform? {
                return entries.firstOrNull { it.provider.equals(provider, ignoreCase = true) }
            }
        }
    }

    fun handleAuthCode(
        context: Context,
        provider: String,
        code: String,
        onResult: ((success: Boolean, message: String?) -> Unit)? = null
    ) {
        // An unknown provider fails at once through the callback only, with no Toast and no
        // network call.
        val platform = ThirdPartyPlatform.fromProvider(provider)
        if (platform == null) {
            AppLogUtils.e(TAG, "unsupported provider=$provider")
            onResult?.invoke(false, "不支持的登录平台: $provider")
            return
        }
        handleCredential(context, platform, code, onResult)
    }

    fun handleGoogleIdToken(
        context: Context,
        idToken: String,
        onResult: ((success: Boolean, message: String?) -> Unit)? = null
    ) {
        handleCredential(context, ThirdPartyPlatform.GOOGLE, idToken, onResult)
    }

    private fun handleCredential(
        context: Context,
        platform: ThirdPartyPlatform,
        rawCredential: String,
        onResult: ((success: Boolean, message: String?) -> Unit)? = null
    ) {
        // The length and a hash of the whole credential go into the key, so only a repeat of the
        // same credential within the window counts as the same request.
        val dedupeKey = "${platform.provider}:${rawCredential.length}:${rawCredential.hashCode()}"
        val now = System.currentTimeMillis()
        // The check and the update run as one step under the object's lock, so two concurrent
        // calls with the same key cannot both pass. For example, a second call at 3000 ms returns
        // here, but one at 5000 ms goes through. A skipped call never invokes onResult. The key is
        // stored before the exchange runs, so a failed attempt also blocks the same credential for
        // the rest of the window.
        synchronized(this) {
            if (lastRequestKey == dedupeKey && now - lastRequestAtMs < 5_000L) {
                AppLogUtils.w(TAG, "skip duplicated auth exchange provider=${platform.provider}")
                return
            }
            lastRequestKey = dedupeKey
            lastRequestAtMs = now
        }

        // Each accepted call launches its own IO coroutine. Every Toast and callback below
        // switches to Dispatchers.Main first.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val gson = Gson()
                // QQ does not use normalizeCredential. It needs both a token and an openid, parsed
                // from the raw string.
                val bodyMap = if (platform == ThirdPartyPlatform.QQ) {
                    val payload = parseQqPayload(rawCredential)
                    if (payload.accessToken.isBlank() || payload.openId.isBlank()) {
                        AppLogUtils.e(
                            TAG,
                            "QQ payload invalid: accessTokenBlank=${payload.accessToken.isBlank()} openIdBlank=${payload.openId.isBlank()} rawLen=${rawCredential.length}"
                        )
                        withContext(Dispatchers.Main) {
                            val msg = "${platform.displayName} ${context.getString(R.string.login_failed)}: invalid qq payload"
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            onResult?.invoke(false, "invalid qq payload")
                        }
                        return@launch
                    }
                    // The token goes in both "credential" and "access_token". "expires_in" is
                    // added only when the payload had a non-null value.
                    mutableMapOf<String, Any>(
                        "platform" to platform.backendPlatform,
                        "provider" to "qq",
                        "credential" to payload.accessToken,
                        "access_token" to payload.accessToken,
                        "openid" to payload.openId
                    ).apply {
                        payload.expiresIn?.let { put("expires_in", it) }
                        put("app_id", QQ_APP_ID)
                        put("client_type", "android")
                    }
                } else {
                    // For WeChat and Google this returns the raw string unchanged, so the blank
                    // check below rejects only empty or whitespace-only input.
                    val credential = normalizeCredential(platform, rawCredential)
                    if (credential.isBlank()) {
                        AppLogUtils.e(TAG, "credential normalize failed provider=${platform.provider} rawLen=${rawCredential.length}")
                        withContext(Dispatchers.Main) {
                            val msg = "${platform.displayName} ${context.getString(R.string.login_failed)}: empty credential"
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            onResult?.invoke(false, "empty credential")
                        }
                        return@launch
                    }
                    // For Google this gives
                    // {"platform":4,"credential":t,"client_type":"android","id_token":t}. For
                    // WeChat the repeated key is "code" and the platform is 1.
                    mapOf(
                        "platform" to platform.backendPlatform,
                        "credential" to credential,
                        "client_type" to "android",
                        platform.credentialField to credential
                    )
                }
                val requestBody = gson.toJson(bodyMap)
                AppLogUtils.d(
                    TAG,
                    "start exchange provider=${platform.provider} platform=${platform.backendPlatform} field=${platform.credentialField} rawLen=${rawCredential.length} body=${redactAuthBodyForLog(gson, bodyMap)}"
                )
                // This call runs on the IO coroutine. Anything it throws is handled by the catch
                // below.
                val res = Service.userThirdOauthLogin(context, requestBody)
                AppLogUtils.d(TAG, "exchange result provider=${platform.provider} code=${res.code} msg=${res.msg}")
                // The login data is saved before the callback runs. res.data is then sent through
                // Gson twice, to JSON and back, to read it as LoginResponseData. If that
                // conversion throws, the flag is treated as absent and the success message is
                // null.
                if (res.code == 200) {
                    UserStore.saveLoginData(context, res.data)
                    delay(200)
                    val loginDataJson = Gson().toJson(res.data)
                    val loginData = try {
                        Gson().fromJson(loginDataJson, LoginResponseData::class.java)
                    } catch (_: Exception) {
                        null
                    }
                    val authorizedMessage = loginData?.let {
                        if (it.need_bindphone) "needBindPhone" else null
                    }
                    withContext(Dispatchers.Main) {
                        val msg = "${platform.displayName} ${context.getString(R.string.login_success)}"
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        onResult?.invoke(true, authorizedMessage)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        val msg = "${platform.displayName} ${context.getString(R.string.login_failed)}: ${res.msg}"
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        onResult?.invoke(false, res.msg)
                    }
                }
            } catch (t: Throwable) {
                AppLogUtils.e(TAG, "exchange exception provider=${platform.provider}", t)
                withContext(Dispatchers.Main) {
                    val msg = "${context.getString(R.string.login_exception)}: ${t.localizedMessage}"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    onResult?.invoke(false, t.localizedMessage)
                }
            }
        }
    }

    private data class QqPayload(
        val accessToken: String,
        val openId: String,
        val expiresIn: Long?
    )

    /**
     * Input that does not start with "{" is taken whole as the access token with an empty openid.
     * The caller's blank check then rejects it. For JSON input, a JSON null field counts as
     * missing. Any parse or type error gives an all-empty payload, which is rejected the same way.
     */
    private fun parseQqPayload(rawCredential: String): QqPayload {
        val trimmed = rawCredential.trim()
        if (!trimmed.startsWith("{")) {
            // 非 JSON 时整体视为 access_token
            return QqPayload(
                accessToken = trimmed,
                openId = "",
                expiresIn = null
            )
        }
        return try {
            val root = JsonParser.parseString(trimmed).asJsonObject
            QqPayload(
                accessToken = root.get("access_token")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                openId = root.get("openid")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                expiresIn = root.get("expires_in")?.takeUnless { it.isJsonNull }?.asLong
            )
        } catch (t: Throwable) {
            AppLogUtils.e(TAG, "QQ payload parse failed: ${t.localizedMessage}", t)
            QqPayload(accessToken = "", openId = "", expiresIn = null)
        }
    }

    /**
     * Non-QQ platforms get the raw credential back as is.
     */
    private fun normalizeCredential(platform: ThirdPartyPlatform, rawCredential: String): String {
        if (platform != ThirdPartyPlatform.QQ) return rawCredential
        val trimmed = rawCredential.trim()
        if (!trimmed.startsWith("{")) return trimmed
        return try {
            val root = JsonParser.parseString(trimmed).asJsonObject
            val code = root.get("code")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val authCode = root.get("auth_code")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val accessToken = root.get("access_token")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            val openId = root.get("openid")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
            AppLogUtils.d(
                TAG,
                "QQ credential payload keys: hasCode=${code.isNotBlank()} hasAuthCode=${authCode.isNotBlank()} hasAccessToken=${accessToken.isNotBlank()} hasOpenId=${openId.isNotBlank()}"
            )
            when {
                code.isNotBlank() -> code
                authCode.isNotBlank() -> authCode
                accessToken.isNotBlank() -> accessToken
                else -> trimmed
            }
        } catch (t: Throwable) {
            AppLogUtils.e(TAG, "QQ credential parse failed: ${t.localizedMessage}", t)
            trimmed
        }
    }

    /**
     * Values under the four sensitive keys are replaced by their length. For example, a
     * 32-character credential logs as "<redacted len=32>". Other keys such as "openid", "platform"
     * and "client_type" are logged unchanged.
     */
    private fun redactAuthBodyForLog(gson: Gson, bodyMap: Map<String, Any>): String {
        val sensitiveKeys = setOf(
            "credential",
            "code",
            "id_token",
            "access_token"
        )
        val redacted = bodyMap.mapValues { (k, v) ->
            if (k in sensitiveKeys) "<redacted len=${v.toString().length}>" else v
        }
        return gson.toJson(redacted)
    }
}
