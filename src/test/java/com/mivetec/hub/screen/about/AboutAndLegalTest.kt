/*
 * Hosts the About screens in a plain ComponentActivity and covers three things: the firmware
 * update check against a fake cloud, navigation from About to the legal document list and on to a
 * document route, and the web viewer's allow-list. The activity is declared through a rule chain
 * built around the compose rule, so only the chain carries @Rule.
 */
package com.mivetec.hub.screen.about

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.composable
import com.ixreno.core.LeManager
import com.mivetec.hub.R
import com.mivetec.hub.screen.login.FakeCloud
import com.mivetec.hub.screen.login.host
import com.mivetec.hub.screen.login.declaredActivity
import com.mivetec.hub.screen.login.str
import com.mivetec.hub.screen.login.waitForRoute
import com.mivetec.hub.screen.login.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class AboutAndLegalTest {
    /**
     * Not annotated itself; it runs inside the chain below.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun updateCheckSendsTheProjectCodeAndOffersTheUpdate() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/firmware/check", """{"has_update":true,"is_force":false,"firmware":"9.9.9"}""")
        rule.host("ABOUT") { n -> composable("ABOUT") { AboutScreen(n) } }
        rule.onNodeWithText(rule.str(R.string.version_update)).performClick()
        rule.waitForText(rule.str(R.string.update_now))
        val body = cloud.body("/api/v1/firmware/check")
        // The request must carry the SDK's current device type as project_code.
        assertTrue(body.contains("\"project_code\":\"${LeManager.data.deviceType.value}\""))
        // This guards against the literal "string" being sent in place of the real value.
        assertFalse(body.contains("\"project_code\":\"string\""))
    }

    @Test
    fun aboutLeadsToTheLegalDocuments() {
        val nav = rule.host("ABOUT", "TERMS", "PRIVACY", "THIRD_PARTY_SDKS", "PRIVACY_CHECKLIST") { n ->
            composable("ABOUT") { AboutScreen(n) }
            composable("LEGAL_DOCUMENTS") { LegalDocumentsScreen(n) }
        }
        rule.onNodeWithText(rule.str(R.string.about_privacy_policy)).performClick()
        rule.waitForRoute(nav, "LEGAL_DOCUMENTS")
        // Two nodes show the privacy-policy text on the legal list; the test taps the second.
        rule.onAllNodesWithText(rule.str(R.string.about_privacy_policy))[1].performClick()
        rule.waitForRoute(nav, "PRIVACY")
    }

    @Test
    fun webViewerLoadsOnlyAllowListedPages() {
        assertTrue(isTrustedUrl("https://www.vendor.example/legal/privacy-policy-en.html"))
        // The path matches the trusted one; only the host differs, so rejection here depends on
        // the host alone.
        assertFalse(isTrustedUrl("https://evil.example/legal/privacy-policy-en.html"))
        assertFalse(isTrustedUrl("javascript:alert(1)"))
        lateinit var shown: String
        rule.setContent { WebContainer(androidx.compose.ui.Modifier, "https://evil.example/x.html") }
        // runOnIdle waits until composition has created the WebView before the view tree is
        // searched.
        rule.runOnIdle {
            val web = findWebView(rule.activity.window.decorView)
            shown = shadowOf(web).lastLoadedUrl
        }
        // The untrusted address is never loaded; the viewer falls back to a blank page.
        assertEquals("about:blank", shown)
    }

    /**
     * Depth-first search; a leaf that is not a WebView fails its ViewGroup cast inside
     * runCatching, so only branches holding a WebView yield one, and firstNotNullOf throws if none
     * does.
     */
    private fun findWebView(v: android.view.View): WebView =
        (v as? WebView) ?: (v as android.view.ViewGroup).let { g ->
            (0 until g.childCount).firstNotNullOf { i -> runCatching { findWebView(g.getChildAt(i)) }.getOrNull() }
        }
}
