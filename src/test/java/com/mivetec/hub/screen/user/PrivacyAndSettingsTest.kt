/*
 * Checks the settings screen's cache size display and clear action, and the privacy management
 * screen's links, each hosted through rule.host. The cache test compares the shown text with
 * formatCacheSize of getCacheSize, computed at the same moment. The privacy test follows two links
 * in turn and returns to the start between them.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.utils.formatCacheSize
import com.mivetec.hub.utils.getCacheSize
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clearing the cache with its size shown; privacy management to the legal pages and the collections page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivacyAndSettingsTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = userScreensRule(rule)

    @Test
    fun cacheSizeIsShownAndCleared() {
        // A 3000-byte file makes the cache non-empty before the screen measures it.
        val junk = File(rule.activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(3000)) }
        rule.host("USER_SETTING") { n -> composable("USER_SETTING") { UserSetting(n) } }
        rule.waitForText(formatCacheSize(getCacheSize(rule.activity)))
        rule.onNodeWithText(rule.str(R.string.about_clear_cache)).performClick()
        rule.waitForIdle()
        assertFalse(junk.exists())
        // The size is recomputed after clearing, so the screen must show the new size rather than
        // the old one.
        rule.waitForText(formatCacheSize(getCacheSize(rule.activity)))
    }

    @Test
    fun privacyManagementOpensTheLegalPagesAndCollections() {
        // Both linked pages are plain route-text pages, so only whether navigation reaches them is
        // checked.
        val nav = rule.host("PRIVACY_MANAGEMENT", "THIRD_PART_SDKS", "USER_COLLECTIONS") { n ->
            composable("PRIVACY_MANAGEMENT") { PrivacyManagement(n) }
        }
        rule.onNodeWithText(rule.str(R.string.about_third_party_sdks)).performClick()
        rule.waitForRoute(nav, "THIRD_PART_SDKS")
        // Pops back to PRIVACY_MANAGEMENT so the second link can be clicked.
        rule.runOnIdle { nav.popBackStack() }
        rule.onNodeWithText(rule.str(R.string.userinfo_collects)).performScrollTo().performClick()
        rule.waitForRoute(nav, "USER_COLLECTIONS")
    }
}
