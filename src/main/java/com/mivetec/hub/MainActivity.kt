/*
 * Hosts the app's single Compose UI and keeps its locale, theme and warm-start splash in step with
 * saved preferences and system state. onCreate reads the saved theme mode synchronously, then
 * builds the UI inside a LocalConfiguration provider keyed by a version counter. updateAppLocale
 * rewrites the resources configuration and bumps that counter so the tree recomposes with the new
 * locale. onResume and onNewIntent recheck the system language while following it, and bump a
 * splash trigger passed to MainNavHost once the privacy flag is set and StartupSplashPolicy allows
 * it; onStop records backgrounding for that policy.
 */
package com.mivetec.hub

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.lifecycle.lifecycleScope
import com.mivetec.hub.data.ThemeMode
import com.mivetec.hub.data.themeModeFlow
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.screen.splash.appDataStore
import com.mivetec.hub.ui.theme.QYSoundTheme
import com.mivetec.hub.utils.AppLocaleManager
import com.mivetec.hub.utils.QQAuthHelper
import com.mivetec.hub.utils.StartupSplashPolicy
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import android.graphics.Color as AndroidColor

class MainActivity : ComponentActivity() {

    /** 触发 compose 重组的计数器，每次切换语言时 +1，确保 compose 重新 provide LocalConfiguration */
    private val _localeVersion = mutableIntStateOf(0)
    /**
     * Last seen system language tag; it is null until onCreate fills it, so a sync that finds null
     * only records the tag and never reapplies the locale.
     */
    private var lastSystemLanguageTag: String? = null

    /** 从后台回到前台时触发开屏的计数器，每次需要展示时 +1。 */
    private val warmStartSplashTrigger = mutableStateOf(0)

    /** 运行时切换应用语言并强制 compose 重组 */
    fun updateAppLocale(languageTag: String) {
        AppLocaleManager.setPersistedLanguage(this, languageTag)

        // 跟随系统时使用系统当前首选语言，否则按语言标签解析。
        val newLocale = if (AppLocaleManager.isFollowSystem(languageTag)) {
            // Reads the system resources rather than the activity's, so an app-level override does
            // not mask the device's first preferred locale.
            Resources.getSystem().configuration.locales[0]
        } else {
            Locale.forLanguageTag(languageTag)
        }
        // Changes the process-wide default locale, which also affects formatting done outside
        // Compose.
        Locale.setDefault(newLocale)

        val resources = this@MainActivity.resources
        val configuration = Configuration(resources.configuration).apply {
            setLocale(newLocale)
            setLocales(LocaleList(newLocale))
        }
        // Mutates the activity resources in place; the Compose tree keeps its remembered copy
        // until the counter below changes.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        // Flips the decor view for right-to-left languages such as Arabic and back to
        // left-to-right otherwise.
        window.decorView.layoutDirection = configuration.layoutDirection
        AppLogUtils.d("MainActivity", "updateAppLocale tag=$languageTag locale=$newLocale layoutDir=${configuration.layoutDirection}")

        // 触发 compose 重组，使 LocalConfiguration 和字符串重新读取
        _localeVersion.intValue++
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unwrapped.
        super.attachBaseContext(newBase?.let { AppLocaleManager.wrapContext(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the app theme before super.onCreate
        setTheme(R.style.Theme_QYSound)
        super.onCreate(savedInstanceState)
        AppLogUtils.d("MainActivity", "onCreate")
        // Baseline for syncFollowSystemLanguageIfNeeded to compare against later.
        lastSystemLanguageTag = currentSystemLanguageTag()

        setupEdgeToEdge()

        // 读取主题偏好用于 compose setContent 的初始值，避免主题闪烁
        val initialMode = runCatching {
            // Blocks until the theme flow's first value arrives; any exception falls back to
            // SYSTEM.
            runBlocking { this@MainActivity.themeModeFlow().first() }
        }.getOrDefault(ThemeMode.SYSTEM)

        setContent {
            val localeVersion = _localeVersion.intValue
            // A fresh copy is taken only when the counter changes, e.g. 0 to 1 after one switch,
            // and it reads the resources updateAppLocale has already updated.
            val configuration = remember(localeVersion) {
                Configuration(this@MainActivity.resources.configuration)
            }

            CompositionLocalProvider(
                LocalConfiguration provides configuration,
            ) {
                // Starting from initialMode keeps the first frame on the saved mode before the
                // flow emits.
                val mode by this@MainActivity.themeModeFlow().collectAsState(
                    initial = initialMode
                )
                val darkMode = when (mode) {
                    ThemeMode.SYSTEM -> isSystemInDarkTheme()
                    ThemeMode.DARK -> true
                    ThemeMode.LIGHT -> false
                }
                QYSoundTheme(darkMode) {
                    // Each increment changes this parameter, which is how MainNavHost learns a
                    // warm-start splash is due.
                    MainNavHost(warmStartSplashTrigger = warmStartSplashTrigger.value)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // QQAuthHelper sees the full intent before its data and extras are stripped below.
        QQAuthHelper.tryHandleNewIntent(intent)
        // 保存一份去掉 data 和 extras 的 Intent 副本
        val cleared = Intent(intent)
        cleared.data = null
        cleared.replaceExtras(null as Bundle?)
        // Later getIntent calls return the copy, which has no data or extras.
        setIntent(cleared)
        AppLogUtils.d("MainActivity", "onNewIntent")
        syncFollowSystemLanguageIfNeeded()
        lifecycleScope.launch {
            val prefs = appDataStore
            val key = booleanPreferencesKey("allow_privacy")
            // A missing key counts as not allowed; first() reads a single snapshot of the
            // preferences.
            val allowed = prefs.data.map { it[key] ?: false }.first()
            if (!allowed) return@launch
            if (!StartupSplashPolicy.shouldShowOnWarmStart(this@MainActivity)) return@launch
            warmStartSplashTrigger.value++
        }
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        QQAuthHelper.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // 从后台返回时系统语言可能已变化，跟随系统时同步一次。
        syncFollowSystemLanguageIfNeeded()
        maybeTriggerWarmStartSplash()
    }

    private fun maybeTriggerWarmStartSplash() {
        lifecycleScope.launch {
            val prefs = appDataStore
            val key = booleanPreferencesKey("allow_privacy")
            val allowed = prefs.data.map { it[key] ?: false }.first()
            if (!allowed) return@launch
            if (!StartupSplashPolicy.shouldShowOnWarmStart(this@MainActivity)) return@launch
            warmStartSplashTrigger.value++
        }
    }

    override fun onStop() {
        super.onStop()
        // Recorded on every stop so shouldShowOnWarmStart can decide on the next return.
        StartupSplashPolicy.recordBackground(this)
    }

    private fun setupEdgeToEdge() {
        // Status bar is transparent in both modes; the navigation bar scrim is white in light mode
        // and black in dark mode.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                AndroidColor.TRANSPARENT,
                AndroidColor.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.auto(
                AndroidColor.WHITE,
                AndroidColor.BLACK
            )
        )
        // Content draws behind the system bars, so the Compose layouts must handle insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    /**
     * 跟随系统语言时，检测系统语言是否变化，变化后重新应用语言。
     */
    private fun syncFollowSystemLanguageIfNeeded() {
        val saved = AppLocaleManager.getPersistedLanguage(this)
        if (!AppLocaleManager.isFollowSystem(saved)) return
        val nowSystem = currentSystemLanguageTag()
        val last = lastSystemLanguageTag
        // For example, last "en-US" and now "zh-CN" reapplies the locale; equal tags only refresh
        // the stored value.
        if (last != null && last != nowSystem) {
            AppLogUtils.d("MainActivity", "系统语言变化: $last -> $nowSystem")
            lastSystemLanguageTag = nowSystem
            // Passes an empty tag, leaving updateAppLocale's isFollowSystem check to choose the
            // locale.
            updateAppLocale("")
            return
        }
        lastSystemLanguageTag = nowSystem
    }

    /**
     * Tag of the first system locale, e.g. "zh-CN".
     */
    private fun currentSystemLanguageTag(): String =
        Resources.getSystem().configuration.locales[0].toLanguageTag()
}
