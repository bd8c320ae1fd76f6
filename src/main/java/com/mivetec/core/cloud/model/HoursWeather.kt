package com.mivetec.core.cloud.model

import kotlinx.serialization.Serializable

/** 逐小时预报，fxTime 为带时区偏移的 ISO 时间。 */
@Serializable
data class HoursWeather(
    val cloud: String?,
    val dew: String?,
    val fxTime: String,
    val humidity: String,
    val icon: String,
    val pop: String,
    val precip: String,
    val pressure: String,
    val temp: String,
    val text: String,
    val wind360: String,
    val windDir: String,
    val windScale: String,
    val windSpeed: String,
)
