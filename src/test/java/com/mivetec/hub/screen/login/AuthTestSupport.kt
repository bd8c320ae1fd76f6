package com.mivetec.hub.screen.login

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.mivetec.hub.ui.theme.QYSoundTheme
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local cloud for one test: answers each path with the JSON given to [answer] and records every
 * request. The app reaches it through the one base URL setting (hub.cloud.baseUrl). Stands in the
 * tests until stubs/server is there.
 */
class FakeCloud : AutoCloseable {
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    private val answers = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            requests += path to ex.requestBody.readBytes().decodeToString()
            val json = answers.entries.firstOrNull { path.startsWith(it.key) }?.value
                ?: """{"code":404,"msg":"no route $path"}"""
            val bytes = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("hub.cloud.baseUrl", "http://127.0.0.1:${server.address.port}")
    }

    fun answer(path: String, data: String = "null", code: Int = 200, msg: String = "ok") {
        answers[path] = """{"code":$code,"msg":"$msg","data":$data}"""
    }

    fun body(path: String): String = requests.last { it.first == path }.second

    override fun close() {
        server.stop(0)
        System.clearProperty("hub.cloud.baseUrl")
    }
}

const val LOGIN_DATA =
    """{"access_token":"tok","refresh_token":"r","token_type":"Bearer","is_new_user":false,"need_bindphone":false,"user":{"id":1,"contact":"13800000000","sex":1,"birthday":1000}}"""

typealias ComposeRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/**
 * The compose rule, with the test activity declared first: the app's manifest does not list it,
 * so Robolectric's package manager is told about it before the rule starts it.
 */
fun declaredActivity(rule: ComposeRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(rule)

/**
 * Hosts the app's screens for [routes] in the app theme, below a plain "HOME" page, and opens
 * [start] on top of it, as the app does when a login page is opened from a page outside the
 * login chain. Other routes the screens go to are plain pages showing their route.
 */
fun ComposeRule.host(start: String, vararg others: String, routes: NavGraphBuilder.(NavHostController) -> Unit): NavHostController {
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

fun ComposeRule.str(id: Int): String = activity.getString(id)

fun ComposeRule.typeInto(index: Int, text: String) {
    onAllNodes(hasSetTextAction())[index].performTextInput(text)
}

fun ComposeRule.tickAgreement() {
    onAllNodes(isToggleable())[0].performClick()
}

fun ComposeRule.route(nav: NavHostController): String? {
    waitForIdle()
    return nav.currentDestination?.route
}

fun ComposeRule.waitForRoute(nav: NavHostController, route: String) {
    waitUntil(10_000) { runOnIdle { nav.currentDestination?.route } == route }
}

fun ComposeRule.waitForText(text: String) {
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
