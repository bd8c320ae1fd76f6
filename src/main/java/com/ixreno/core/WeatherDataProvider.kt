package com.ixreno.core

import com.mivetec.core.cloud.model.WeatherData

/**
 * Weather data provider interface.
 */
fun interface WeatherDataProvider {
    /**
     * Result lets implementations report a failure without throwing.
     */
    suspend fun loadWeather(): Result<WeatherData>
}
