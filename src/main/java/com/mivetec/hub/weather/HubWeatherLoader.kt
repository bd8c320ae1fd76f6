/*
 * Fetches weather for the device's location on the IO dispatcher and turns the server envelope
 * into a WeatherData. load resolves coordinates, builds a GET URL with them, calls ApiClient, logs
 * the whole envelope, checks its code, then converts the data field into a Gson tree for
 * HubWeatherJsonMapper. parseEnvelopeJson sends an already-received envelope string through the
 * same mapper. Both report errors as Result.failure.
 */
package com.mivetec.hub.weather

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mivetec.core.cloud.model.WeatherData
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.network.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hub 侧拉取天气 JSON 并解析为 [WeatherData]。
 */
object HubWeatherLoader {

    private const val TAG = "HubWeather"

    private val gson = Gson()

    /**
     * Exceptions from the location lookup, the request or the mapping are caught and returned as
     * Result.failure, so callers only inspect the Result.
     */
    suspend fun load(context: Context): Result<WeatherData> = withContext(Dispatchers.IO) {
        try {
            val app = context.applicationContext
            val latLng = HubWeatherLocation.resolveLatLng(app)
                ?: return@withContext Result.failure(IllegalStateException("无法获取定位（请授予定位权限并在室外重试）"))
            val (lat, lng) = latLng
            val url = "${ApiClient.baseUrlOr("https://api.weather-hub.example")}/api/v1/weather?lat=$lat&lng=$lng&profile=default&type=0&lang=zh"
            val bodyInfo = ApiClient.request("GET", url, null, app)
            // If Gson cannot serialize the response object, logging falls back to toString(), so
            // the log step cannot stop the load.
            runCatching { gson.toJson(bodyInfo) }.getOrElse { bodyInfo.toString() }.let { envelopeJson ->
                AppLogUtils.d(TAG, "weather api envelope: $envelopeJson")
            }
            if (!isWeatherHttpSuccess(bodyInfo.code)) {
                return@withContext Result.failure(IllegalStateException("天气接口失败: code=${bodyInfo.code} msg=${bodyInfo.msg}"))
            }
            // The mapper needs a JsonObject, so data is turned into a Gson tree first; null, an
            // array or a primitive fails here.
            val element = gson.toJsonTree(bodyInfo.data)
            if (element == null || !element.isJsonObject) {
                return@withContext Result.failure(IllegalStateException("天气接口 data 为空"))
            }
            Result.success(HubWeatherJsonMapper.mapEnvelopeToWeatherData(element.asJsonObject))
        } catch (e: Exception) {
            AppLogUtils.e(TAG, "load weather failed", e)
            Result.failure(e)
        }
    }

    /**
     * 兼容服务端返回 `{ "code":..., "data": { ... } }` 的完整包裹 JSON。
     */
    fun parseEnvelopeJson(json: String): Result<WeatherData> = try {
        val root = JsonParser.parseString(json).asJsonObject
        Result.success(HubWeatherJsonMapper.mapEnvelopeToWeatherData(root))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Both 0 and the 2xx range count as success: 0 and 204 pass, while 1 and 404 fail.
     */
    private fun isWeatherHttpSuccess(code: Int): Boolean =
        code == 0 || code in 200..299
}
