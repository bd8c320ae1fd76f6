package com.mivetec.hub.screen.login

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.google.gson.Gson
import com.mivetec.hub.MainNavHost
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.theme.QYSoundTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class TokenExpiryTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun expiredTokenSendsTheUserBackToLogin() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/user/profile", code = 4011, msg = "token expired")
        // Only a signed-in session can expire: with no token in memory no event is raised.
        UserStore.saveLoginData(rule.activity, Gson().fromJson(LOGIN_DATA, Map::class.java))
        lateinit var nav: NavHostController
        // HOME does not always settle under the rule's clock: frames are drawn only when asked for.
        rule.mainClock.autoAdvance = false
        rule.setContent { QYSoundTheme(false) { nav = rememberNavController(); MainNavHost(nav) } }
        rule.waitForIdle()
        runBlocking { Service.getUserProfile(rule.activity) }
        // Read without runOnIdle: the login page does not settle to idle under the rule.
        rule.waitUntil(10_000) { nav.currentDestination?.route.orEmpty().startsWith("LOGIN_DEFAULT") }
    }
}
