/*
 * Keeps the signed-in user's profile and access tokens in two private SharedPreferences files, as
 * Gson JSON and plain strings, and copies the current access token into a StateFlow for observers.
 * Login data is converted to LoginResponseData and merged into a User, and both the user and the
 * tokens are stored. Profile refreshes go through Service.getUserProfile and overwrite the stored
 * user only when the response code is 200. Token-expiry notices are reduced to one event by an
 * AtomicBoolean, which a new login resets and clear sets. tokenState starts empty and shows a
 * stored token only after syncToken or saveLoginData has run.
 */
package com.mivetec.hub.model

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.Service
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object UserStore {
    private const val PREF_USER = "UserInfo"
    private const val PREF_TOKEN = "token"
    private const val KEY_USER_JSON = "user_json"
    private const val TAG = "UserStore"
    private val gson = Gson()

    /**
     * An empty value means signed out or not yet synced, and notifyTokenExpired ignores calls in
     * that state.
     */
    private val _tokenState = MutableStateFlow("")
    val tokenState: StateFlow<String> = _tokenState.asStateFlow()

    /**
     * One slot of extra buffer lets tryEmit from the non-suspending notifier succeed without a
     * waiting collector, holding a single pending event.
     */
    private val _tokenExpiredEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val tokenExpiredEvent = _tokenExpiredEvent.asSharedFlow()

    /**
     * True while an expiry event is outstanding or after clear, and it blocks further expiry
     * events until resetTokenExpiredFlag runs.
     */
    private val _tokenExpiredHandling = AtomicBoolean(false)

    fun notifyTokenExpired() {
        if (_tokenState.value.isEmpty()) return
        // compareAndSet lets only the first caller emit; concurrent or later calls return here
        // until the flag is reset.
        if (!_tokenExpiredHandling.compareAndSet(false, true)) return
        _tokenExpiredEvent.tryEmit(Unit)
    }

    /**
     * Called by saveLoginData once a new token is stored, so the next expiry can emit again.
     */
    fun resetTokenExpiredFlag() {
        _tokenExpiredHandling.set(false)
    }

    /** 保存登录返回的嵌套数据结构（包含 user 和 token） */
    fun saveLoginData(context: Context, dataAny: Any?) {
        AppLogUtils.d(TAG, "┌── saveLoginData ──────────────────")
        AppLogUtils.d(TAG, "│ dataAny type: ${dataAny?.javaClass?.name}")
        
        try {
            // Serializing the untyped response and parsing it back converts whatever object
            // arrived, such as a map, into the typed LoginResponseData.
            val json = gson.toJson(dataAny)
            // 原始数据含完整 token，只记录长度
            AppLogUtils.d(TAG, "│ raw json: (len=${json.length})")
            
            val loginData = try {
                gson.fromJson(json, LoginResponseData::class.java)
            } catch (e: Exception) {
                AppLogUtils.e(TAG, "│ ❌ 解析 LoginResponseData 失败", e)
                null
            }

            // Only the first 20 characters of each token are logged.
            AppLogUtils.d(TAG, "│ parsed access_token: ${loginData?.access_token?.take(20) ?: "NULL"}")
            AppLogUtils.d(TAG, "│ parsed refresh_token: ${loginData?.refresh_token?.take(20) ?: "NULL"}")
            AppLogUtils.d(TAG, "│ parsed token_type: ${loginData?.token_type ?: "NULL"}")
            AppLogUtils.d(TAG, "│ parsed user: ${loginData?.user}")

            // need_bindphone and is_new_user come from the top level of the login data and are
            // copied into the User, so the stored JSON carries them; with no user, Gson writes the
            // literal "null", which getUser reads back as null.
            val fullUser = if (loginData != null) {
                loginData.user?.copy(
                    need_bindphone = loginData.need_bindphone,
                    is_new_user = loginData.is_new_user
                )
            } else {
                null
            }

            // 保存用户信息
            val userPref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
            userPref.edit {
                putString(KEY_USER_JSON, gson.toJson(fullUser))
            }

            // 保存 token
            val tokenPref = context.getSharedPreferences(PREF_TOKEN, Context.MODE_PRIVATE)
            tokenPref.edit {
                // Missing tokens are stored as empty strings, so a failed parse leaves getToken
                // returning "" and tokenState empty.
                putString("access_token", loginData?.access_token ?: "")
                    .putString("refresh_token", loginData?.refresh_token ?: "")
                    .putString("token_type", loginData?.token_type ?: "")
            }
            
            // 验证保存结果
            val savedToken = getToken(context)
            _tokenState.value = savedToken
            resetTokenExpiredFlag()
            AppLogUtils.d(TAG, "│ ✅ 保存后验证 token: ${savedToken.take(20)}...")
            AppLogUtils.d(TAG, "└───────────────────────────────────")
            
        } catch (e: Exception) {
            AppLogUtils.e(TAG, "│ ❌ saveLoginData 异常", e)
            AppLogUtils.d(TAG, "└───────────────────────────────────")
        }
    }

    /** 普通用户信息保存（保留原字段） */
    fun saveUserData(context: Context, dataAny: Any?) {
        // Stores the object's JSON as given, without merging fields, and silently ignores any
        // serialization error.
        try {
            val json = gson.toJson(dataAny)
            val pref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
            pref.edit {
                putString(KEY_USER_JSON, json)
            }
        } catch (_: Exception) {
        }
    }

    fun getUser(context: Context, type: Int = 0): User? {
        val pref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
        // Returns null when nothing is stored or when the JSON does not parse.
        val json = pref.getString(KEY_USER_JSON, null) ?: return null
        return try {
            // ✅ 直接返回平铺字段的 User
            gson.fromJson(json, User::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun updateUserAvatarUrl(context: Context, avatarUrl: String) {
        // A blank URL or a missing stored user writes nothing; otherwise the whole user is
        // rewritten with the new avatar.
        val normalizedAvatarUrl = avatarUrl.takeIf { it.isNotBlank() } ?: return
        val currentUser = getUser(context) ?: return
        saveUserData(context, currentUser.copy(avatar_url = normalizedAvatarUrl))
    }

    suspend fun getUserInfo(context: Context, debugReason: String? = null): User? {
        val tag = debugReason ?: "unspecified"
        val token = getToken(context)
        val localUser = getUser(context)
        AppLogUtils.d(
            TAG,
            "getUserInfo[$tag] START localUser: vip_expire_at=${localUser?.vip_expire_at} is_vip=${localUser?.is_vip} vip_level=${localUser?.vip_level}"
        )

        // Without a token, the network is never called and the local copy is returned.
        if (token.isBlank()) {
            AppLogUtils.d(TAG, "getUserInfo[$tag] skip remote fetch: token is blank")
            return localUser
        }

        try {
            val resp = Service.getUserProfile(context, null)
            val dataJson = try {
                gson.toJson(resp.data)
            } catch (e: Exception) {
                AppLogUtils.e(TAG, "getUserInfo[$tag] gson.toJson(resp.data) failed", e)
                null
            }
            AppLogUtils.d(
                TAG,
                "getUserInfo[$tag] profile HTTP code=${resp.code} msg=${resp.msg} dataClass=${resp.data?.javaClass?.name} dataJson(len=${dataJson?.length ?: 0})=${dataJson?.take(1200)}"
            )
            if (resp.code == 200) {
                saveUserData(context, resp.data)
                // The data is stored first and then parsed back from storage, so the log shows
                // exactly what later getUser calls will read.
                val stored = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
                    .getString(KEY_USER_JSON, null)
                AppLogUtils.d(TAG, "getUserInfo[$tag] after saveUserData storedJson(len=${stored?.length ?: 0})=${stored?.take(1200)}")
                val parsed: User? = try {
                    gson.fromJson(stored, User::class.java)
                } catch (e: Exception) {
                    AppLogUtils.e(TAG, "getUserInfo[$tag] Gson.fromJson(stored)->User FAILED", e)
                    null
                }
                if (parsed != null) {
                    AppLogUtils.d(
                        TAG,
                        "getUserInfo[$tag] parseCheck User: vip_expire_at=${parsed.vip_expire_at} is_vip=${parsed.is_vip} vip_level=${parsed.vip_level}"
                    )
                } else {
                    AppLogUtils.w(
                        TAG,
                        "getUserInfo[$tag] parseCheck=null：接口 data 结构可能不是平铺 User（例如包在 user 里），会导致 vip_expire_at 解析不到"
                    )
                }
            } else {
                AppLogUtils.w(TAG, "getUserInfo[$tag] skip save: profile code != 200")
            }
        } catch (err: Exception) {
            AppLogUtils.e(TAG, "getUserInfo[$tag] exception", err)
        }

        // Every path ends by reading from storage, so a code of 500 or an exception returns the
        // previously stored user.
        val finalUser = getUser(context)
        AppLogUtils.d(
            TAG,
            "getUserInfo[$tag] END getUser(): vip_expire_at=${finalUser?.vip_expire_at} is_vip=${finalUser?.is_vip} vip_level=${finalUser?.vip_level}"
        )
        return finalUser
    }

    fun getToken(context: Context): String {
        val pref = context.getSharedPreferences(PREF_TOKEN, Context.MODE_PRIVATE)
        // Returns an empty string when no token is stored.
        return pref.getString("access_token", "") ?: ""
    }

    fun clear(context: Context) {
        // Setting the flag before wiping storage stops expiry notices after logout until a new
        // login resets it.
        _tokenExpiredHandling.set(true)
        val userPref = context.getSharedPreferences(PREF_USER, Context.MODE_PRIVATE)
        userPref.edit { clear() }

        val tokenPref = context.getSharedPreferences(PREF_TOKEN, Context.MODE_PRIVATE)
        tokenPref.edit { clear() }
        _tokenState.value = ""
    }

    /** 同步 token 状态到 StateFlow */
    fun syncToken(context: Context) {
        // Loads the stored token into the flow, for example when the app starts with a session
        // already saved.
        _tokenState.value = getToken(context)
    }
}
