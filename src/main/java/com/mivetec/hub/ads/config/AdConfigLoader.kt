/*
 * Keeps one process-wide AdRemoteConfig in an AtomicReference, starting from the fallback and
 * replacing it from SharedPreferences or the CDN. prefetch and ensureLoaded both run
 * refreshInternal on the IO dispatcher: a fresh, production cache is used without any network
 * call, and otherwise the CDN JSON is fetched, installed and persisted. When the fetch fails, the
 * loader falls back to the cached JSON or the fallback config. Each outcome is logged and sent to
 * LaunchAdAnalytics.trackCdn, while getCurrent only reads the reference.
 */
package com.mivetec.hub.ads.config

import android.content.Context
import com.google.gson.Gson
import com.mivetec.common.log.AdLog
import com.mivetec.hub.ads.analytics.LaunchAdAnalytics
import com.mivetec.hub.network.ApiClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 远程广告配置加载：
 * - 固定 CDN 地址入口
 * - 缓存 24h 内直接使用，version 不变不覆盖
 * - 拉取失败时回退缓存或兜底配置
 */
object AdConfigLoader {

    private const val MODULE = "AdConfigLoader"
    private const val PREFS_NAME = "ad_remote_config"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val CACHE_TTL_MS = 24 * 60 * 60 * 1000L
    /**
     * This is a getter, so every request and log line rebuilds the URL from ApiClient.baseUrlOr at
     * that moment.
     */
    private val CDN_URL: String
        get() = "${ApiClient.baseUrlOr("https://config-cdn.example")}/ad_config/app/ad-config.android.prod.json"

    private val scopeKey: String = 967219411.toString()
    /**
     * The JSON, version and timestamp keys share this suffix so they are read and written as one
     * set.
     */
    private val keyJson: String get() = "json_$scopeKey"
    private val keyVersion: String get() = "version_$scopeKey"
    private val keyFetchedAt: String get() = "fetched_at_$scopeKey"

    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Seeded with the fallback so getCurrent has a value before any load finishes.
     */
    private val configRef = AtomicReference(AdConfigFallback.build())
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * A lock-free read that returns whichever config was set last: fallback, cache or CDN.
     */
    fun getCurrent(): AdRemoteConfig = configRef.get()

    /** 后台预拉，不阻塞 UI */
    fun prefetch(context: Context) {
        // Fire-and-forget; the SupervisorJob keeps one failed launch from cancelling the shared
        // scope. applicationContext avoids holding an Activity.
        scope.launch {
            refreshInternal(
                context.applicationContext,
                forceNetwork = false
            )
        }
    }

    /** 在 IO 线程加载配置，调用方挂起等待完成 */
    suspend fun ensureLoaded(context: Context) =
        withContext(Dispatchers.IO) {
            // Runs the blocking OkHttp call off the caller's thread while the caller suspends.
            refreshInternal(context.applicationContext, forceNetwork = false)
        }

    private fun refreshInternal(context: Context, forceNetwork: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        val cachedJson = prefs.getString(keyJson, null)
        val fetchedAt = prefs.getLong(keyFetchedAt, 0L)
        // A missing timestamp reads as 0, so the age is huge and the cache counts as stale.
        // Example: fetched 23h ago is valid, 25h ago is not.
        var cacheValid = cachedJson != null && (now - fetchedAt) < CACHE_TTL_MS

        if (cacheValid && cachedJson != null) {
            val fromCache = parseAndApply(cachedJson, ConfigSource.CACHE)
            if (fromCache != null) {
                // parseAndApply has already installed this config, so it stays active unless the
                // CDN step below replaces it.
                if (!isCacheCompatibleWithBuild(fromCache)) {
                    AdLog.w(MODULE, "忽略不匹配的本地缓存 env=${fromCache.env} debug=false，改拉 CDN")
                    cacheValid = false
                } else {
                    logActiveConfig(fromCache, ConfigSource.CACHE)
                    return
                }
            }
        }

        // cacheValid is still true here only when the cached JSON failed to parse; without
        // forceNetwork, the config is left as it was.
        if (!forceNetwork && cacheValid) return

        try {
            val request = Request.Builder()
                .url(CDN_URL)
                .get()
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                AdLog.w(MODULE, "CDN HTTP ${response.code} url=$CDN_URL")
                LaunchAdAnalytics.trackCdn("fetch_fail", error = "http_${response.code}")
                // An HTTP error goes straight to the fallback; only the exception path reuses
                // cached JSON.
                applyFallbackIfNeeded()
                return
            }
            val json = response.body?.string()
            if (json.isNullOrBlank()) {
                LaunchAdAnalytics.trackCdn("fetch_fail", error = "empty_body")
                applyFallbackIfNeeded()
                return
            }
            // Malformed JSON throws here, before configRef changes, and is handled by the catch
            // block.
            val dto = gson.fromJson(json, AdRemoteConfigDto::class.java)
            val version = dto.version
            val oldVersion = prefs.getString(keyVersion, null)
            val config = AdRemoteConfig.fromDto(dto, ConfigSource.CDN)
            configRef.set(config)

            // When the version is unchanged and the cache is still valid, the stored entry and its
            // timestamp are kept, so the 24h window is not extended.
            if (version != oldVersion || !cacheValid) {
                prefs.edit()
                    .putString(keyJson, json)
                    .putString(keyVersion, version)
                    .putLong(keyFetchedAt, now)
                    .apply()
            }
            AdLog.d(MODULE, "CDN 配置已更新 version=$version url=$CDN_URL")
            logActiveConfig(config, ConfigSource.CDN)
            LaunchAdAnalytics.trackCdn("success", version = version)
        } catch (e: Exception) {
            AdLog.e(MODULE, "CDN 拉取失败: ${e.message}", e)
            LaunchAdAnalytics.trackCdn("fetch_fail", error = e.message?.take(120))
            // The cached JSON is reapplied even when it is stale or from a non-production env,
            // since no compatibility check runs here.
            if (cachedJson != null) {
                parseAndApply(cachedJson, ConfigSource.CACHE)
            } else {
                applyFallbackIfNeeded()
            }
        }
    }

    /**
     * Returns null on bad JSON and leaves configRef unchanged.
     */
    private fun parseAndApply(json: String, source: ConfigSource): AdRemoteConfig? =
        try {
            val dto = gson.fromJson(json, AdRemoteConfigDto::class.java)
            val config = AdRemoteConfig.fromDto(dto, source)
            configRef.set(config)
            config
        } catch (e: Exception) {
            AdLog.e(MODULE, "JSON 解析失败 source=$source: ${e.message}", e)
            LaunchAdAnalytics.trackCdn("parse_fail", error = e.message?.take(120))
            null
        }

    private fun applyFallbackIfNeeded() {
        // Skips replacing and re-logging when the fallback is already active.
        if (configRef.get().source != ConfigSource.FALLBACK) {
            val fallback = AdConfigFallback.build()
            configRef.set(fallback)
            AdLog.w(MODULE, "使用 BuildConfig 兜底配置 debug=false")
            logActiveConfig(fallback, ConfigSource.FALLBACK)
        }
    }

    /**
     * Only env "production", in any case, passes; "Production" is kept and "staging" is rejected.
     */
    private fun isCacheCompatibleWithBuild(config: AdRemoteConfig): Boolean =
        config.env.equals("production", ignoreCase = true)

    private fun logActiveConfig(config: AdRemoteConfig, source: ConfigSource) {
        AdLog.d(
            MODULE,
            "配置生效 source=$source env=${config.env} debug=false " +
                "cdnUrl=$CDN_URL " +
                "admobAppId=${config.admob.appId} " +
                "admobUnitId=${config.admob.splashUnitId}"
        )
    }
}
