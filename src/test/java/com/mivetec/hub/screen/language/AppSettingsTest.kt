package com.mivetec.hub.screen.language

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.data.ThemeMode
import com.mivetec.hub.data.themeModeFlow
import com.mivetec.hub.screen.login.host
import com.mivetec.hub.screen.login.declaredActivity
import com.mivetec.hub.screen.login.str
import com.mivetec.hub.screen.user.SystemMode
import com.mivetec.hub.utils.AppLocaleManager
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** App language and display mode: chosen on their pages and kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class AppSettingsTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun chosenAppLanguageIsKept() {
        rule.host("SYSTEM_LANGUAGE") { n -> composable("SYSTEM_LANGUAGE") { SystemLanguage(n) } }
        val zh = Locale.forLanguageTag("zh-Hans-CN")
        rule.onNodeWithText(zh.getDisplayName(zh)).performClick()
        // No device is connected, so nothing is sent to one and the choice stays.
        rule.waitUntil(5_000) { AppLocaleManager.getPersistedLanguage(rule.activity) == "zh-CN" }
        rule.onNodeWithText(rule.str(R.string.follow_system_language)).performClick()
        rule.waitUntil(5_000) { AppLocaleManager.isFollowSystem(AppLocaleManager.getPersistedLanguage(rule.activity)) }
    }

    @Test
    fun chosenDisplayModeIsKept() {
        rule.host("SYSTEM_MODE") { n -> composable("SYSTEM_MODE") { SystemMode(n) } }
        rule.onNodeWithText(rule.str(R.string.dark_mode)).performClick()
        rule.waitUntil(5_000) { runBlocking { rule.activity.themeModeFlow().first() } == ThemeMode.DARK }
    }
}
