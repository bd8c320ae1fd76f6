/*
 * Renders ThemeMarket as the only destination of a NavHost on a 411 by 891 dp screen and waits for
 * each category name to appear. The host rule starts the test server and clears the stored user
 * before each test, so the screen loads signed out.
 */
package com.mivetec.hub.screen.dial

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.withHostActivity
import com.mivetec.stub.server.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The theme market screen opens in its page frame and lists every category of the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class ThemeMarketScreenTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The compose rule is not annotated itself; withHostActivity wraps it together with the setup
     * resource, and that wrapper is the registered rule.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val host = withHostActivity(rule, object : ExternalResource() {
        override fun before() {
            StubServer.start()
            UserStore.clear(ctx)
        }
    })

    @Test
    fun opensWithEveryCategory() {
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "THEME_MARKET") { composable("THEME_MARKET") { ThemeMarket(nav) } }
        }
        for (name in listOf("Classic", "Premium")) {
            // Each name gets up to 15 s, since the categories arrive over the network.
            rule.waitUntil(15_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
