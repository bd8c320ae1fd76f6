/*
 * Suspending helper that reads saved device info through SharedPreferencesUtils, yielding a
 * nullable DeviceInfo.
 */
package com.mivetec.hub.screen.dashboard

import android.content.Context
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils

suspend fun loadDeviceInfo(context: Context): DeviceInfo? =
    SharedPreferencesUtils.getDeviceInfo(context)
