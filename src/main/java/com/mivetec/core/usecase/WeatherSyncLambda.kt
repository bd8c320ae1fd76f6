package com.mivetec.core.usecase

import com.ixreno.core.LeManager
import com.mivetec.core.message.SetWeatherMessage
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Loads weather data from the manager's weather provider, wraps it in
 * [SetWeatherMessage] and enqueues it via [LeManager].
 *
 * Failure modes are logged but don't propagate.
 */
internal class WeatherSyncLambda(
    private val store: LeDataStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val provider = store.manager.weatherDataProvider
        // A missing provider is not treated as an error: sync is skipped with a warning and
        // nothing is enqueued.
        if (provider == null) {
            Timber.w("weather: WeatherDataProvider not set, skip sync")
            return
        }
        val loaded = provider.loadWeather()
        // A load failure skips sending. Send failures are only logged, so neither failure reaches
        // the caller.
        loaded.onFailure { exception ->
            Timber.w(exception, "weather: loadWeather failed")
        }.onSuccess { weatherData ->
            LeManager.enqueueMessage(SetWeatherMessage(weatherData))
                .onFailure { exception ->
                    Timber.e(exception, "weather: send failed")
                }
        }
    }
}
