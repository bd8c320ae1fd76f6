package com.mivetec.core.cloud.model

import kotlinx.serialization.Serializable

/** 实时天气，obsTime 为带时区偏移的 ISO 时间。 */
@Serializable
data class CurrentWeather(
    val cloud: String?,
    val dew: String?,
    val feelsLike: String,
    val humidity: String,
    val icon: String,
    val obsTime: String,
    val precip: String,
    val pressure: String,
    val temp: String,
    val text: String,
    val vis: String,
    val wind360: String,
    val windDir: String,
    val windScale: String,
    val windSpeed: String,
)
