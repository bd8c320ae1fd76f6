package com.mivetec.hub.screen.user

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.gson.Gson
import com.ixreno.core.SDKInitializer
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.theme.QYSoundTheme
import com.mivetec.stub.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

typealias UserComposeRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** The stand-in cloud started and the stored login cleared around each test; the test activity declared first. */
fun userScreensRule(rule: UserComposeRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The device SDK is set up by its content provider at app start, as in the app.
        Robolectric.setupContentProvider(SDKInitializer::class.java)
        StubServer.start()
        UserStore.clear(app)
    }

    override fun after() = UserStore.clear(ApplicationProvider.getApplicationContext())
}).around(rule)

fun json(vararg pairs: Pair<String, Any?>): String = Gson().toJson(mapOf(*pairs))

/** Sends a code to [contact] on the stand-in cloud and returns it. */
fun codeFor(ctx: Context, contact: String): String = runBlocking {
    assertEquals(200, Service.getPhoneCode(ctx, json("contact" to contact, "code_type" to 1)).code)
    StubServer.lastCode(contact)!!
}

/** SMS-code sign-in on the stand-in cloud, leaving the token and user stored as the login screens do. */
fun signIn(ctx: Context, contact: String = "13800000000") = runBlocking {
    val resp = Service.userLoginCommon(ctx, json("contact" to contact, "verification_code" to codeFor(ctx, contact), "login_type" to 2))
    assertEquals(200, resp.code)
    UserStore.saveLoginData(ctx, resp.data)
}

/** Hosts the app's screens for [routes] below a plain "HOME" page and opens [start]; [others] are plain pages showing their route. */
fun UserComposeRule.host(start: String, vararg others: String, routes: NavGraphBuilder.(NavHostController) -> Unit): NavHostController {
    lateinit var nav: NavHostController
    setContent {
        QYSoundTheme(false) {
            nav = rememberNavController()
            NavHost(nav, startDestination = "HOME") {
                composable("HOME") { Text("HOME") }
                others.forEach { r -> composable(r) { Text(r) } }
                routes(nav)
            }
        }
    }
    runOnIdle { nav.navigate(start) }
    waitForIdle()
    return nav
}

fun UserComposeRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun UserComposeRule.typeInto(index: Int, text: String) {
    onAllNodes(hasSetTextAction())[index].performTextInput(text)
}

fun UserComposeRule.waitForRoute(nav: NavHostController, route: String) {
    waitUntil(15_000) { runOnIdle { nav.currentDestination?.route } == route }
}

fun UserComposeRule.waitForText(text: String) {
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
}
