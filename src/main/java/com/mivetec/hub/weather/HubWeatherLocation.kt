/*
 * Resolves a device latitude/longitude pair for weather lookups, or null when no location
 * permission is held or nothing usable is found. resolveLatLng tries three sources in a fixed
 * order: the Fused client, LocationManager's last-known fixes, then the SharedPreferences copy.
 * Every live fix passes through coordsOrNull before it is used, and each accepted live fix is
 * stored by remember, which cachedIfFresh later reads back. Play services Tasks are turned into
 * suspending calls by awaitTask, which yields null on failure instead of throwing.
 */
package com.mivetec.hub.weather

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 天气定位：优先 Fused（先 lastLocation，再 getCurrentLocation）；失败时用 [LocationManager.getLastKnownLocation]。
 * 成功结果写入 SharedPreferences，都取不到时返回 7 天内缓存的最近一次坐标。
 */
object HubWeatherLocation {
    private const val PREFS = "hub_weather_loc"
    private const val KEY_LAT = "lat"
    private const val KEY_LNG = "lng"
    private const val KEY_TIME = "saved_at_ms"
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    private const val MAX_CACHE_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * The permission check runs before any provider is touched. Each live result is persisted
     * before returning, so a later call with no fix can fall back to it.
     */
    suspend fun resolveLatLng(context: Context): Pair<Double, Double>? {
        if (!hasAnyLocationPermission(context)) return null
        val app = context.applicationContext

        resolveWithFused(app)?.let {
            remember(app, it)
            return it
        }

        // The LocationManager lookups run on the IO dispatcher, while the Fused sequence switches
        // to the main dispatcher.
        withContext(Dispatchers.IO) { lastKnownFromLocationManager(app) }?.let {
            remember(app, it)
            return it
        }

        return cachedIfFresh(app)
    }

    private suspend fun resolveWithFused(app: Context): Pair<Double, Double>? =
        withContext(Dispatchers.Main.immediate) {
            val client = LocationServices.getFusedLocationProviderClient(app)
            val last = client.lastLocation.awaitTask()
            coordsOrNull(last)?.let { return@withContext it }

            // Balanced accuracy gets up to 12 s, then high accuracy gets up to 8 s. The wait is
            // therefore about 20 s at most beyond the lastLocation call. A timeout or a null
            // result falls through to the next step.
            withTimeoutOrNull(12_000L) {
                val cts = CancellationTokenSource()
                try {
                    client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.token).awaitTask()
                } finally {
                    // When withTimeoutOrNull cancels awaitTask, cancelling the token also stops
                    // the pending Play services request. Calling it after completion does no harm.
                    cts.cancel()
                }
            }?.let { loc -> coordsOrNull(loc)?.let { return@withContext it } }

            withTimeoutOrNull(8_000L) {
                val cts = CancellationTokenSource()
                try {
                    client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).awaitTask()
                } finally {
                    cts.cancel()
                }
            }?.let { loc -> coordsOrNull(loc)?.let { return@withContext it } }

            null
        }

    private fun lastKnownFromLocationManager(context: Context): Pair<Double, Double>? {
        if (!hasAnyLocationPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        // Passive is always queried, network only when the device lists it, and GPS last.
        // pickNewer keeps the most recent fix across all of them.
        val order = buildList {
            add(LocationManager.PASSIVE_PROVIDER)
            if (lm.allProviders.contains(LocationManager.NETWORK_PROVIDER)) add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
        }
        for (p in order) {
            try {
                // A provider with no stored fix is skipped. A SecurityException from one provider
                // does not stop the rest.
                val l = lm.getLastKnownLocation(p) ?: continue
                best = pickNewer(best, l)
            } catch (e: SecurityException) {
                // ignore
            }
        }
        return coordsOrNull(best)
    }

    /**
     * Uses elapsedRealtimeNanos, so equal timestamps favour b, the later provider in the loop.
     */
    private fun pickNewer(a: Location?, b: Location): Location =
        if (a == null) b else if (b.elapsedRealtimeNanos >= a.elapsedRealtimeNanos) b else a

    private fun coordsOrNull(loc: Location?): Pair<Double, Double>? {
        if (loc == null) return null
        val la = loc.latitude
        val lo = loc.longitude
        if (!la.isFinite() || !lo.isFinite()) return null
        // Exactly (0.0, 0.0) is rejected. A pair such as (0.0, 12.5) still passes.
        if (la == 0.0 && lo == 0.0) return null
        if (la !in -90.0..90.0 || lo !in -180.0..180.0) return null
        return la to lo
    }

    private fun remember(context: Context, latLng: Pair<Double, Double>) {
        val (la, lo) = latLng
        // commit = true writes synchronously, so the values are on disk when remember returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit(commit = true) {
            putLong(KEY_TIME, System.currentTimeMillis())
            putString(KEY_LAT, la.toString())
            putString(KEY_LNG, lo.toString())
        }
    }

    private fun cachedIfFresh(context: Context): Pair<Double, Double>? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val t = sp.getLong(KEY_TIME, 0L)
        // A time of 0 means nothing was ever saved.
        if (t <= 0L) return null
        // For example, if saved 8 days ago, the gap is 691,200,000 ms, which exceeds 604,800,000,
        // so the method returns null.
        if (System.currentTimeMillis() - t > MAX_CACHE_AGE_MS) return null
        val sla = sp.getString(KEY_LAT, null)?.toDoubleOrNull() ?: return null
        val slo = sp.getString(KEY_LNG, null)?.toDoubleOrNull() ?: return null
        // Stored values are rechecked with the same rules as coordsOrNull.
        if (!sla.isFinite() || !slo.isFinite()) return null
        if (sla == 0.0 && slo == 0.0) return null
        if (sla !in -90.0..90.0 || slo !in -180.0..180.0) return null
        return sla to slo
    }

    private fun hasAnyLocationPermission(context: Context): Boolean {
        val fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is enough.
        return fine || coarse
    }

    private suspend fun <T> com.google.android.gms.tasks.Task<T>.awaitTask(): T? =
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener { task ->
                if (!cont.isActive) return@addOnCompleteListener
                // A successful task may still carry a null result, for example lastLocation with
                // no known fix. A failed task also yields null.
                if (task.isSuccessful) cont.resume(task.result)
                else cont.resume(null)
            }
        }
}
