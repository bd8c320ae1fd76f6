package com.ixreno.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID

/** SDK 独立持久化偏好 Data Store 委托 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sdk_settings")

/** 将字符串解析为 UUID */
fun uuidOf(value: String): UUID = UUID.fromString(value)
