/*
 * Saves the theme as the enum constant's name under one string key in appDataStore and maps it
 * back to ThemeMode when read.
 */
package com.mivetec.hub.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.mivetec.hub.screen.splash.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 用户主题偏好 Key 与读写。 */
private val THEME_KEY = stringPreferencesKey("theme_mode")

/** 响应式主题模式；未设置或无法识别时为 SYSTEM。 */
fun Context.themeModeFlow(): Flow<ThemeMode> =
    appDataStore.data.map { prefs ->
        when (prefs[THEME_KEY]) {
            // A stored "DARK" maps to DARK, while a missing key or an unknown string falls through
            // to SYSTEM.
            ThemeMode.LIGHT.name -> ThemeMode.LIGHT
            ThemeMode.DARK.name -> ThemeMode.DARK
            else -> ThemeMode.SYSTEM
        }
    }

/** 写入用户选择的主题模式。 */
suspend fun setThemeMode(context: Context, mode: ThemeMode) {
    context.appDataStore.edit { it[THEME_KEY] = mode.name }
}
