/*
 * Converts a weather API JSON envelope into a WeatherData model. mapEnvelopeToWeatherData finds
 * the payload, then hands current conditions, up to 24 hourly entries, up to 7 daily entries, the
 * air-quality section and the location to private mappers. Fields are read through string and
 * elementToString, so a missing or JSON-null key becomes an empty string instead of an error. Time
 * fields are normalized by ensureOffsetDateTime, and wind fields by normalizeWindDir and
 * firstIntegerWindScale. The object keeps no state, so calls are independent and can be made in
 * any order.
 */
package com.mivetec.hub.weather

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mivetec.core.cloud.model.Aqi
import com.mivetec.core.cloud.model.CurrentWeather
import com.mivetec.core.cloud.model.DailyWeather
import com.mivetec.core.cloud.model.HoursWeather
import com.mivetec.core.cloud.model.WeatherData
import com.mivetec.core.cloud.model.WeatherIndices
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.math.abs

/**
 * 将天气接口返回的 JSON 映射为 [WeatherData]。
 */
object HubWeatherJsonMapper {

    /**
     * Only the chain payload → weather → current → now is required, and a break in it throws
     * IllegalArgumentException; location, hourly, daily and air sections default to empty when
     * absent.
     */
    fun mapEnvelopeToWeatherData(root: JsonObject): WeatherData {
        // The payload is either nested under "data" or is the root itself when the root carries
        // "weather" directly; if both keys exist, "data" wins.
        val data = when {
            root.has("data") -> root.getAsJsonObject("data") ?: throw IllegalArgumentException("weather: missing data")
            root.has("weather") -> root
            else -> throw IllegalArgumentException("weather: missing data")
        }
        val weather = data.getAsJsonObject("weather") ?: throw IllegalArgumentException("weather: missing data.weather")
        val location = data.getAsJsonObject("location") ?: JsonObject()

        val current = weather.getAsJsonObject("current") ?: throw IllegalArgumentException("weather: missing current")
        val now = current.getAsJsonObject("now") ?: throw IllegalArgumentException("weather: missing current.now")
        // This envelope-level timestamp drives both updatedTime and the AQI time; when blank, each
        // falls back to a time taken from now.
        val updateTime = string(current, "updateTime")

        val currentW = mapCurrent(now)
        // Hourly entries sit one level deeper, as weather.hourly.hourly.
        val hoursArr = weather.getAsJsonObject("hourly")?.getAsJsonArray("hourly") ?: JsonArray()
        val hours = ArrayList<HoursWeather>(24)
        // Non-object elements are skipped and do not count toward the cap, so a 48-element array
        // of objects yields its first 24 entries.
        for (el in hoursArr) {
            if (!el.isJsonObject) continue
            hours.add(mapHourly(el.asJsonObject))
            if (hours.size >= 24) break
        }

        val dailyArr = weather.getAsJsonObject("daily")?.getAsJsonArray("daily") ?: JsonArray()
        val daily = ArrayList<DailyWeather>(7)
        // Same filtering as the hourly loop, capped at 7 entries.
        for (el in dailyArr) {
            if (!el.isJsonObject) continue
            daily.add(mapDaily(el.asJsonObject))
            if (daily.size >= 7) break
        }

        val aqi = mapAqi(weather, now, updateTime)

        // District is preferred over city; the chosen name is cut to at most 32 UTF-8 bytes.
        val rawCity = string(location, "district").ifBlank { string(location, "city") }
        val cityName = truncateUtf8(rawCity, 32)
        // adcode is preferred; otherwise city_code is rendered through numString, so a JSON number
        // 110000 (parsed as 110000.0) becomes "110000". If neither key is present, the result is
        // "".
        val cityId = string(location, "adcode").ifBlank {
            location.get("city_code")?.let { numString(it) } ?: ""
        }

        // No index data is mapped; the model always receives an empty list.
        val weatherIndices = emptyList<WeatherIndices>()

        return WeatherData(
            aqi = aqi,
            currentWeather = currentW,
            currentWeatherIndices = weatherIndices,
            dailyWeathers = daily,
            hoursWeathers = hours,
            locationID = cityId,
            namecn = cityName,
            updatedTime = if (updateTime.isNotBlank()) updateTime else currentW.obsTime,
        )
    }

    /**
     * obsTime goes through ensureOffsetDateTime, so it is always a parseable offset timestamp,
     * even when the source is empty or malformed.
     */
    private fun mapCurrent(now: JsonObject): CurrentWeather {
        val obsTime = ensureOffsetDateTime(string(now, ""))
        return CurrentWeather(
            cloud = string(now, "cloud"),
            string(now, ""),
            feelsLike = string(now, "feelsLike"),
            humidity = string(now, "humidity"),
            icon = string(now, "icon"),
            obsTime = obsTime,
            precip = string(now, "precip"),
            pressure = string(now, "pressure"),
            temp = string(now, "temp"),
            text = string(now, "text"),
            string(now, ""),
            wind360 = string(now, "wind360"),
            windDir = normalizeWindDir(string(now, "windDir")),
            windScale = firstIntegerWindScale(string(now, "windScale")),
            windSpeed = string(now, "windSpeed"),
        )
    }

    /**
     * fxTime is normalized like obsTime; the remaining values are copied as trimmed strings, apart
     * from the wind direction and scale.
     */
    private fun mapHourly(o: JsonObject): HoursWeather {
        val fx = ensureOffsetDateTime(string(o, "fxTime"))
        return HoursWeather(
            cloud = string(o, "cloud"),
            string(o, ""),
            fxTime = fx,
            humidity = string(o, "humidity"),
            icon = string(o, "icon"),
            pop = string(o, "pop"),
            precip = string(o, "precip"),
            pressure = string(o, "pressure"),
            temp = string(o, "temp"),
            text = string(o, "text"),
            wind360 = string(o, "wind360"),
            windDir = normalizeWindDir(string(o, "windDir")),
            windScale = firstIntegerWindScale(string(o, "windScale")),
            windSpeed = string(o, "windSpeed"),
        )
    }

    /**
     * Dates and sun/moon times are copied as plain strings with no time normalization; day and
     * night wind fields are normalized independently.
     */
    private fun mapDaily(o: JsonObject): DailyWeather {
        return DailyWeather(
            cloud = string(o, "cloud"),
            fxDate = string(o, "fxDate"),
            humidity = string(o, "humidity"),
            iconDay = string(o, "iconDay"),
            iconNight = string(o, "iconNight"),
            moonPhase = string(o, "moonPhase"),
            moonPhaseIcon = string(o, "moonPhaseIcon"),
            moonrise = string(o, "moonrise"),
            moonset = string(o, "moonset"),
            precip = string(o, "precip"),
            pressure = string(o, "pressure"),
            sunrise = string(o, "sunrise"),
            sunset = string(o, "sunset"),
            tempMax = string(o, "tempMax"),
            tempMin = string(o, "tempMin"),
            textDay = string(o, "textDay"),
            textNight = string(o, "textNight"),
            uvIndex = string(o, "uvIndex"),
            string(o, ""),
            string(o, ""),
            string(o, ""),
            windDirDay = normalizeWindDir(string(o, "windDirDay")),
            windDirNight = normalizeWindDir(string(o, "windDirNight")),
            windScaleDay = firstIntegerWindScale(string(o, "windScaleDay")),
            windScaleNight = firstIntegerWindScale(string(o, "windScaleNight")),
            windSpeedDay = string(o, "windSpeedDay"),
            windSpeedNight = string(o, "windSpeedNight"),
        )
    }

    /**
     * Only the first element of "indexes" is read. Individual pollutant values are looked up by
     * code in "pollutants", and every blank result is replaced with "0", or "-" for generatedBy.
     */
    private fun mapAqi(weather: JsonObject, now: JsonObject, updateTime: String): Aqi {
        val air = weather.getAsJsonObject("")
        val indexes = air?.getAsJsonArray("indexes")
        val first = if (indexes != null && indexes.size() > 0) indexes[0].asJsonObject else null
        val pollutants = air?.getAsJsonArray("pollutants") ?: JsonArray()

        // The envelope updateTime is preferred, so the AQI time matches the overall update time
        // whenever one exists.
        val uTime = ensureOffsetDateTime(
            if (updateTime.isNotBlank()) updateTime else string(now, ""),
        )

        // aqiDisplay is tried first, then a numeric field of the same index entry, rendered
        // through numericString.
        val aqiVal = first?.let { string(it, "aqiDisplay") }.orEmpty().ifBlank {
            first?.get("")?.let { numericString(it) } ?: ""
        }
        val category = mapAqiCategory(first?.let { string(it, "category") }.orEmpty())
        val level = first?.let { string(it, "level") }.orEmpty()
        val generatedBy = first?.let { string(it, "primaryPollutant") }.orEmpty().ifBlank { "-" }

        return Aqi(
            aqi = aqiVal.ifBlank { "0" },
            category = category,
            pollutantConcentration(pollutants, "").ifBlank { "0" },
            level = level.ifBlank { "0" },
            pollutantConcentration(pollutants, "").ifBlank { "0" },
            pollutantConcentration(pollutants, "").ifBlank { "0" },
            pollutantConcentration(pollutants, "").ifBlank { "0" },
            pollutantConcentration(pollutants, "").ifBlank { "0" },
            generatedBy = generatedBy,
            updateTime = uTime,
            pollutantConcentration(pollutants, "").ifBlank { "0" },
        )
    }

    /**
     * The first element whose code matches decides the result. If that element has no
     * concentration object or no value, "" is returned at once and later elements are not
     * searched. No match also yields "".
     */
    private fun pollutantConcentration(arr: JsonArray, code: String): String {
        for (e in arr) {
            if (!e.isJsonObject) continue
            val o = e.asJsonObject
            if (string(o, "code") != code) continue
            val conc = o.getAsJsonObject("concentration") ?: return ""
            val v = conc.get("value") ?: return ""
            return numericString(v)
        }
        return ""
    }

    private fun mapAqiCategory(raw: String): String {
        // Input is trimmed first, so whitespace-only input maps to "".
        val s = raw.trim()
        if (s.isEmpty()) return ""
        if (s in setOf("", "", "", "", "", "")) return s
        if (s.contains("")) return ""
        if (s.contains("") && !s.contains("") && !s.contains("") && !s.contains("")) return ""
        if (s.contains("")) return ""
        if (s.contains("")) return ""
        if (s.contains("")) return ""
        if (s.contains("")) return ""
        return ""
    }

    /** 去除首尾空白后原样返回风向。 */
    private fun normalizeWindDir(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        return when (s) {
            "", "", "", "", "", "",
            "", "", "", "",
            -> s
            else -> {
                when {
                    s.endsWith("") -> s
                    else -> s
                }
            }
        }
    }

    /** 取 "-" / "~" 之前部分中的数字；没有则取全部数字，仍没有则为 "0"。 */
    private fun firstIntegerWindScale(raw: String): String {
        // Examples: "3-4" gives head "3" and returns "3"; "4~5" returns "4"; "-2" gives an empty
        // head, so all digits are used, returning "2". Digits are concatenated, not parsed, so
        // "1a2-3" returns "12".
        val s = raw.trim()
        if (s.isEmpty()) return "0"
        val head = s.substringBefore("-").substringBefore("~").trim()
        val digits = head.filter { it.isDigit() }
        if (digits.isNotEmpty()) return digits
        val anyDigits = s.filter { it.isDigit() }
        return anyDigits.ifEmpty { "0" }
    }

    /** 转为带偏移的 ISO 时间；缺少偏移时补 +08:00，无法解析或为空时取当前时间。 */
    private fun ensureOffsetDateTime(raw: String): String {
        // When parsing fails, the fallback now() uses the system default offset, not +08:00.
        val s = raw.trim()
        if (s.isEmpty()) return OffsetDateTime.now().toString()
        try {
            // Already valid input is re-rendered through toString, which can change its text, for
            // example by dropping zero seconds.
            return OffsetDateTime.parse(s).toString()
        } catch (_: DateTimeParseException) {
        }
        // A local pattern such as yyyy-MM-ddTHH:mm gets +08:00 appended. Input that contains "+"
        // or ends with "]" is left unchanged, so if it still fails to parse it falls back to
        // now().
        return try {
            val withOffset = when {
                s.contains("", ignoreCase = true) -> s
                s.contains("+") -> s
                s.endsWith("]") -> s
                else -> "$s+08:00"
            }
            OffsetDateTime.parse(withOffset).toString()
        } catch (_: DateTimeParseException) {
            OffsetDateTime.now().toString()
        }
    }

    /** 按 UTF-8 编码截断，结果不超过 maxBytes 字节。 */
    private fun truncateUtf8(text: String, maxBytes: Int): String {
        // A zero or negative budget returns "" at once. Otherwise the string is shortened one char
        // at a time from the end until its encoding fits. For example, 12 three-byte CJK
        // characters (36 bytes) become the first 10 (30 bytes).
        if (maxBytes <= 0) return ""
        for (end in text.length downTo 1) {
            val sub = text.substring(0, end)
            if (sub.toByteArray(Charsets.UTF_8).size <= maxBytes) return sub
        }
        return ""
    }

    /**
     * A missing key yields "", matching the JSON-null case in elementToString.
     */
    private fun string(obj: JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        return elementToString(el)
    }

    /**
     * A null-tolerant wrapper, used where the element comes from a get that may return null.
     */
    private fun numString(el: JsonElement?): String {
        if (el == null || el.isJsonNull) return ""
        return numericString(el)
    }

    private fun numericString(el: JsonElement): String {
        if (el.isJsonNull) return ""
        if (el.isJsonPrimitive) {
            val p = el.asJsonPrimitive
            if (p.isNumber) {
                val d = p.asDouble
                // Whole numbers drop the ".0": 25.0 gives "25" and 25.5 gives "25.5". Magnitudes
                // beyond the Int range never match the check, so 1e10 prints as "1.0E10".
                return if (abs(d - d.toInt()) < 1e-9) d.toInt().toString() else d.toString()
            }
            if (p.isString) return p.asString.trim()
            return p.asString.trim()
        }
        // Objects and arrays are returned as their JSON text.
        return el.toString().trim(*charArrayOf())
    }

    private fun elementToString(el: JsonElement): String {
        if (el.isJsonNull) return ""
        if (el is JsonPrimitive) {
            // Numbers get the same whole-number formatting as numericString, while strings and
            // booleans are returned trimmed.
            return if (el.isNumber) numericString(el) else el.asString.trim()
        }
        return el.toString().trim(*charArrayOf())
    }
}
