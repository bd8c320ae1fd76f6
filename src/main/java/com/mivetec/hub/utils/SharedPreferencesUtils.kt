/*
 * Persists the bound device and a pending dial as Gson JSON under two keys of the private
 * hub_prefs file. Reads go through read, so a missing key or unparsable JSON yields null, and
 * getDeviceInfo swaps that for a default DeviceInfo. updateDialCache reads the saved device,
 * copies it with new dial fields and writes it back.
 */
package com.mivetec.hub.utils

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.mivetec.hub.model.cloud.DialData

/**
 * The bound device and the dial picked for the theme page, kept as Gson JSON in one preferences
 * file.
 */
object SharedPreferencesUtils {
    private const val PREFS_NAME = "hub_prefs"
    private const val KEY_DEVICE_INFO = "device_info"
    private const val KEY_PENDING_DIAL = "pending_dial_info"
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun <T> read(context: Context, key: String, type: Class<T>): T? {
        val json = prefs(context).getString(key, null) ?: return null
        return runCatching { gson.fromJson(json, type) }.getOrNull()
    }

    /** 没有保存过设备时返回全默认的 [DeviceInfo]（address 为空）。 */
    fun getDeviceInfo(context: Context): DeviceInfo = read(context, KEY_DEVICE_INFO, DeviceInfo::class.java) ?: DeviceInfo()

    fun setDeviceInfo(context: Context, deviceInfo: DeviceInfo) {
        // The edit helper from androidx.core applies asynchronously by default, so the write
        // reaches disk later while reads in this process see it at once.
        prefs(context).edit { putString(KEY_DEVICE_INFO, gson.toJson(deviceInfo)) }
    }

    fun deleteDeviceInfo(context: Context) {
        prefs(context).edit { remove(KEY_DEVICE_INFO) }
    }

    /** 切表盘成功后更新已保存设备的表盘信息；没有保存的设备时不写入。 */
    fun updateDialCache(context: Context, dialId: String, imageId: Int?, logo: String) {
        val info = getDeviceInfo(context) ?: return
        setDeviceInfo(context, info.copy(dialId = dialId, imageId = imageId, imgUrl = logo))
    }

    fun getPendingDialInfo(context: Context): DialData? = read(context, KEY_PENDING_DIAL, DialData::class.java)

    fun setPendingDialInfo(context: Context, item: DialData) {
        prefs(context).edit { putString(KEY_PENDING_DIAL, gson.toJson(item)) }
    }

    /** 清空本工具保存的全部内容。 */
    fun clearAllSharedPreferences(context: Context) {
        // Clears only hub_prefs, removing both keys; other preference files are untouched.
        prefs(context).edit { clear() }
    }

    /** 清空名为 [name] 的 SharedPreferences 文件。 */
    fun clearSharedPreferences(context: Context, name: String) {
        // Any file name works, including hub_prefs, for which this does the same as
        // clearAllSharedPreferences.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit { clear() }
    }
}
