/*
 * Sends weather data to a connected device as one command with code 0x22, then checks the device's
 * one-byte status reply. execute concatenates five sections in a fixed order: air quality (tag
 * 0x01), place name (0x02), current conditions (0x03), hourly forecast (0x04) and daily forecast
 * (0x05). Each section is a tag byte, a one-byte body length and the body, with multi-byte numbers
 * in little-endian order. The encoded command is cut into chunks whose size depends on
 * session.state. Every chunk but the last is written without waiting for a response, and only the
 * last one waits for the reply.
 */
package com.mivetec.core.message

import com.ixreno.core.LeDeviceSession
import com.ixreno.core.WriteType
import com.mivetec.core.cloud.model.Aqi
import com.mivetec.core.cloud.model.CurrentWeather
import com.mivetec.core.cloud.model.DailyWeather
import com.mivetec.core.cloud.model.HoursWeather
import com.mivetec.core.cloud.model.WeatherData
import com.mivetec.core.model.ErrorCode
import com.mivetec.core.model.LeChannel
import com.mivetec.core.model.LeCommand
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlinx.io.bytestring.ByteStringBuilder
import timber.log.Timber

/**
 * Holds the WeatherData that execute encodes and sends.
 */
class SetWeatherMessage(
    val data: WeatherData
) : BaseMessage<Unit>() {
    /**
     * Gives an empty command body, while execute builds its own 0x22 command carrying the full
     * weather body.
     */
    override fun initCommand(): LeCommand = LeCommand(0x22, ByteArray(0))

    /**
     * The reply has no body to parse, so this always succeeds.
     */
    override fun parsePayload(plaintextPayload: ByteArray): Result<Unit> {
        return Result.success(Unit)
    }

    override suspend fun execute(
        session: LeDeviceSession, channel: LeChannel, commandEncoder: (LeCommand) -> ByteArray,
        responseDecoder: (ByteArray) -> ByteArray
    ): Result<Unit> {
        // A timestamp that OffsetDateTime cannot parse throws here, and the exception is logged
        // and returned as a failure before anything is sent.
        val packages = runCatching {
            val aqiPayload = buildAqiPayload(data.aqi)
            val namePayload = buildNamePayload(data.namecn)
            val weatherPayload = buildCurrentPayload(data.currentWeather)
            val hoursPayload = buildHourlyPayload(data.hoursWeathers)
            val dailyPayload = buildDailyPayload(data.dailyWeathers)
            val allPayload = ByteStringBuilder()
            allPayload.append(aqiPayload)
            allPayload.append(namePayload)
            allPayload.append(weatherPayload)
            allPayload.append(hoursPayload)
            allPayload.append(dailyPayload)
            val payload = LeCommand(0x22, allPayload.toByteString().toByteArray());
            // Chunk size is session.state minus 30, but never below 20. For example, state 200
            // gives 170, and state 40 gives 20. An encoded command of 400 bytes with size 170 is
            // split into chunks of 170, 170 and 60.
            val size = max(session.state - 30, 20)
            val bytes = commandEncoder(payload)
            bytes.toList().chunked(size).map {
                it.toByteArray()
            }
        }
        packages.exceptionOrNull()?.let { Timber.e(it) }
        val result = packages.getOrNull()?: return Result.failure(packages.exceptionOrNull()?: UnknownError())
        val lastPackage = result.last()
        // When there is a single chunk, the loop is skipped and that chunk goes straight to
        // sendPackage.
        if (result.size > 1){
            result.forEachIndexed { index, it ->
                Timber.w(it.toHexString())
                if (index == result.lastIndex){
                    // Skips the last chunk, which is sent after the loop so that the reply can be
                    // awaited.
                    return@forEachIndexed
                }
                // If any earlier chunk fails to write, execute stops and the last chunk is never
                // sent.
                val subResult = session.sendRequest(channel.sendCharacteristic, it, WriteType.NoResponse)
                if (subResult.isFailure){
                    return Result.failure(subResult.exceptionOrNull() ?: UnknownError())
                }
            }
        }
        val reply = session.sendPackage(channel, lastPackage, timeout, LinkPackageMerge(0x22, true))
            .map { responseDecoder(it) }
            .getOrNull()
        // A failed send or an empty reply leaves status null and ends with a failure.
        val status = reply?.getOrNull(0)?.toUInt8()
            ?: return Result.failure(IllegalStateException("无效响应包"))
        return when (ErrorCode.fromValue(status)) {
            // Both SUCCESS and RECEIVED count as success, and every other code fails with that
            // code's meaning.
            ErrorCode.SUCCESS, ErrorCode.RECEIVED -> Result.success(Unit)
            else -> Result.failure(IllegalStateException(ErrorCode.fromValue(status).meaning))
        }
    }
    private fun buildAqiPayload(aqi: Aqi): ByteArray {
        val builder = ByteStringBuilder()
        // Converts the ISO offset timestamp to epoch seconds, which is written as a 4-byte
        // little-endian int.
        val time = OffsetDateTime.parse(aqi.updateTime, formatter).toInstant().epochSecond.toInt()
        val nn = ByteArray(4)
        val timeByteArray = ByteBuffer.allocate(nn.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(time)
            .array()
        builder.append(timeByteArray)
        // Known category strings map to 0 through 5, and any other string maps to -1, which is
        // sent as 0xFF.
        val aqiIndexByte = when(aqi.category) {
            "优" -> 0
            "良" -> 1
            "轻度污染" -> 2
            "重度污染" -> 4
            "中度污染" -> 3
            "严重污染" -> 5
            else -> -1
        }.toByte()
        builder.append(aqiIndexByte)
        // Numeric fields that cannot be parsed become -1, so a short field is sent as FF FF.
        val levelByte = (aqi.level.toIntOrNull() ?: -1).toByte()
        builder.append(levelByte)
        val aqiintByte =
            toLeShortBytes((aqi.aqi.toIntOrNull() ?: -1).toShort())
        builder.append(aqiintByte)

        // CO is scaled by 10 before truncation, so "0.6" becomes 6. The other pollutants are
        // truncated to whole numbers.
        builder.append(
            toLeShortBytes((aqi.co.toFloatOrNull()?.times(10)?.toInt() ?: -1).toShort())
        )

        builder.append(
            toLeShortBytes((aqi.no2.toFloatOrNull()?.toInt() ?: -1).toShort())
        )

        builder.append(
            toLeShortBytes((aqi.o3.toFloatOrNull()?.toInt() ?: -1).toShort())
        )

        builder.append(
            toLeShortBytes((aqi.pm10.toFloatOrNull()?.toInt() ?: -1).toShort())
        )

        builder.append(
            toLeShortBytes((aqi.pm25.toFloatOrNull()?.toInt() ?: -1).toShort())
        )

        builder.append(
            toLeShortBytes((aqi.so2.toFloatOrNull()?.toInt() ?: -1).toShort())
        )
        // The body is 20 bytes: a 4-byte time, two single bytes and seven little-endian shorts.
        val aqiArray = builder.toByteString().toByteArray()
        val r = ByteStringBuilder()
        r.append(0x01)
        r.append(aqiArray.size.toByte())
        r.append(aqiArray)
        return r.toByteString().toByteArray()
    }
    private val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * Writes the low byte first, so 215 becomes D7 00 and -1 becomes FF FF.
     */
    private fun toLeShortBytes(value: Short): ByteArray {
        return ByteBuffer.allocate(2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putShort(value)
            .array()
    }

    private fun buildNamePayload(namecn: String): ByteArray {
        // 转为 UTF-8 字节
        val rawBytes = namecn.toByteArray(Charsets.UTF_8)

        // 最大 32 字节，不足则整体保留
        val trimmed = rawBytes.copyOf(minOf(rawBytes.size, 32))

        val builder = ByteStringBuilder()

        // 类型
        builder.append(0x02.toByte())

        // 长度（此处仅用于标识后续数据长度）
        builder.append(trimmed.size.toByte())

        // name 数据
        builder.append(trimmed)
        return builder.toByteString().toByteArray()
    }
    private fun floatStringToByte(name: String): Byte {
        // Truncates toward zero and keeps only the low 8 bits, so "23.7" becomes 23 and an
        // unparseable string becomes 0.
        return (name.toFloatOrNull() ?: 0f)
            .toInt()
            .toByte()
    }


    private fun encodeInt(value: String): ByteArray {
        val num = (value.toFloatOrNull() ?: 0f).toInt()
        return toLeShortBytes(num.toShort())
    }

    private fun encodeTenths(value: String): ByteArray {
        // Stores tenths as a short, so "21.5" becomes 215 and "-3.2" becomes -32.
        val num = ((value.toFloatOrNull() ?: 0f) * 10).toInt()
        return toLeShortBytes(num.toShort())
    }
    private fun buildCurrentPayload(current: CurrentWeather): ByteArray {
        val builder = ByteStringBuilder()
        val time = OffsetDateTime.parse(current.obsTime, formatter).toInstant().epochSecond.toInt()
        val nn = ByteArray(4)
        val timeByteArray = ByteBuffer.allocate(nn.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(time)
            .array()
        builder.append(timeByteArray)

        builder.append(encodeTenths(current.temp))
        builder.append(encodeTenths(current.feelsLike))
        builder.append(encodeInt(current.icon))
        builder.append(encodeInt(current.wind360))

        val windDirs = listOf(
            "旋转风", "北风", "东北偏北风", "东北风", "东北偏东风", "东风", "东南偏东风", "东南风",
            "东南偏南风", "南风", "西南偏南风", "西南风", "西南偏西风", "西风", "西北偏西风", "西北风", "西北偏北风",
        )
        // A name found at list index i is sent as i + 1. A name not in the list gives indexOf -1
        // and is sent as 0.
        builder.append((windDirs.indexOf(current.windDir)+1).toUByte().toByte())

        builder.append(floatStringToByte(current.windScale))
        builder.append(floatStringToByte(current.windSpeed))
        builder.append(floatStringToByte(current.humidity))
        builder.append(encodeTenths(current.precip))
        builder.append(encodeInt(current.pressure))
        builder.append(floatStringToByte(current.vis))
        // A missing cloud value is sent as 0xFF instead of 0.
        builder.append(current.cloud?.let { floatStringToByte(it) } ?: 0xFF.toByte())
        // A missing dew point uses "-999.9", which is sent as -9999 tenths.
        builder.append(encodeTenths(current.dew ?: "-999.9"))

        // The body is 24 bytes when every field is present.
        val bsa = builder.toByteString().toByteArray()
        val r = ByteStringBuilder()
        r.append(0x03)
        r.append(bsa.size.toByte())
        r.append(bsa)
        return r.toByteString().toByteArray()
    }

    // ------------------ 小时、日天气 ------------------
    private fun buildHourlyPayload(hours: List<HoursWeather>): ByteArray {
        val builder = ByteStringBuilder()
        // An empty list falls back to a fixed timestamp, so the start-hour byte is always written.
        val time = hours.getOrNull(0)?.fxTime ?: "2023-05-22T15:00+08:00"
        // Only the hour of the first entry is sent, taken in that entry's own offset.
        builder.append(OffsetDateTime.parse(time, formatter).hour.toByte())

        // Takes at most 24 entries, each as a 2-byte icon code and a 2-byte temperature in tenths.
        // The body is therefore at most 97 bytes and shrinks when the list is shorter.
        for (i in 0 until 24) {
            val hour = hours.getOrNull(i) ?: continue
            builder.append(encodeInt(hour.icon))
            builder.append(encodeTenths(hour.temp))
        }

        val bsa = builder.toByteString().toByteArray()
        val r = ByteStringBuilder()
        r.append(0x04)
        r.append(bsa.size.toByte())
        r.append(bsa)
        return r.toByteString().toByteArray()
    }

    private fun buildDailyPayload(days: List<DailyWeather>): ByteArray {
        val builder = ByteStringBuilder()
        // Takes at most seven days, each as 8 bytes: a 2-byte year, a month byte, a day byte, a
        // 2-byte day icon code and 1-byte maximum and minimum temperatures.
        for (i in 0 until 7) {
            val day = days.getOrNull(i) ?: continue
            // The date is split on "-" rather than parsed. A missing or non-numeric part falls
            // back to a fixed year, month 1 or day 1.
            val dateParts = day.fxDate.split("-")
            val y = dateParts.getOrNull(0)?.toIntOrNull() ?: 2026
            val m = dateParts.getOrNull(1)?.toIntOrNull() ?: 1
            val d = dateParts.getOrNull(2)?.toIntOrNull() ?: 1
            builder.append(toLeShortBytes(y.toShort()))
            builder.append(m.toByte())
            builder.append(d.toByte())
            builder.append(encodeInt(day.iconDay))
            builder.append(floatStringToByte(day.tempMax))
            builder.append(floatStringToByte(day.tempMin))
        }
        val bsa = builder.toByteString().toByteArray()
        val r = ByteStringBuilder()
        r.append(0x05)
        r.append(bsa.size.toByte())
        r.append(bsa)
        return r.toByteString().toByteArray()
    }
}
