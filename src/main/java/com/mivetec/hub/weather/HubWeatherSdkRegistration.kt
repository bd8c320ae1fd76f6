/*
 * Sets LeManager's weather provider to one that calls HubWeatherLoader.load with the application,
 * and clear resets it to null; whichever call ran last decides the provider.
 */
package com.mivetec.hub.weather

import android.app.Application

import com.ixreno.core.LeManager
import com.ixreno.core.WeatherDataProvider

/**
 * 将 Hub 层天气定位拉取注入 [LeManager]。
 */
object HubWeatherSdkRegistration {

    fun install(application: Application) {
        LeManager.weatherDataProvider = object : WeatherDataProvider {
            override suspend fun loadWeather() = HubWeatherLoader.load(application)
        }
    }

    fun clear() {
        LeManager.weatherDataProvider = null
    }
}
