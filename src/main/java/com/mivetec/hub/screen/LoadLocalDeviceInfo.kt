/*
 * Same lookup as loadDeviceInfo: passes the context to SharedPreferencesUtils.getDeviceInfo and
 * returns its nullable result.
 */
package com.mivetec.hub.screen

import android.content.Context
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils

fun loadLocalDeviceInfo(context: Context): DeviceInfo? {
    return SharedPreferencesUtils.getDeviceInfo(context)
}
