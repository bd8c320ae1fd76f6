/*
 * Returns the DeviceInfo that SharedPreferencesUtils.getDeviceInfo gives for this context,
 * nullable result unchanged.
 */
package com.mivetec.hub.screen

import android.content.Context
import com.mivetec.hub.utils.DeviceInfo
import com.mivetec.hub.utils.SharedPreferencesUtils

fun loadDeviceInfo(context: Context): DeviceInfo? {
   return SharedPreferencesUtils.getDeviceInfo(context)
}
