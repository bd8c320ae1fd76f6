/*
 * Holds one weather payload decoded by kotlinx.serialization, grouping air quality, current
 * conditions, indices, and daily and hourly forecasts for one location.
 */
package com.mivetec.core.cloud.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every key is present, including the JSON key
 * locationId, which fills locationID.
 */
@Serializable
data class WeatherData(
    val aqi: Aqi,
    val currentWeather: CurrentWeather,
    val currentWeatherIndices: List<WeatherIndices>,
    val dailyWeathers: List<DailyWeather>,
    val hoursWeathers: List<HoursWeather>,
    @SerialName("locationId")
    val locationID: String,
    val namecn: String,
    val updatedTime: String,
)
