package com.mivetec.hub.screen.feedback

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.gson.Gson
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.login.FakeCloud
import com.mivetec.hub.screen.login.LOGIN_DATA
import com.mivetec.hub.screen.login.declaredActivity
import com.mivetec.hub.screen.login.str
import com.mivetec.hub.screen.login.typeInto
import com.mivetec.hub.screen.login.waitForText
import com.mivetec.hub.ui.theme.QYSoundTheme
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class FeedbackTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun feedbackWithAnImageIsSubmittedAndItsNumberShown() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/upload/image", """{"url":"https://cdn.example/a.jpg"}""")
        cloud.answer("/api/v1/feedback", """{"feedback_no":"FB-7"}""")
        UserStore.saveLoginData(rule.activity, Gson().fromJson(LOGIN_DATA, Map::class.java))
        val image = File(rule.activity.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The photo picker answers with one picture.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, Uri.fromFile(image))
                }
            }
        }
        lateinit var nav: NavHostController
        rule.setContent {
            QYSoundTheme(false) {
                CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                    nav = rememberNavController()
                    NavHost(nav, startDestination = "FEEDBACK") {
                        composable("FEEDBACK") { FeedbackScreen(nav) }
                        composable(
                            "FEEDBACK_SUCCESS?feedbackNo={feedbackNo}",
                            arguments = listOf(navArgument("feedbackNo") { type = NavType.StringType; defaultValue = "" })
                        ) { FeedbackSuccessScreen(nav, it.arguments?.getString("feedbackNo").orEmpty()) }
                    }
                }
            }
        }
        rule.onNodeWithText(rule.str(R.string.feedback_submit)).assertIsNotEnabled()
        rule.typeInto(0, "The left earbud is quiet")
        rule.onAllNodes(hasClickAction() and !hasSetTextAction())[1].performClick() // the add-picture tile
        rule.onNodeWithText(rule.str(R.string.feedback_submit)).performClick()
        rule.onNodeWithText(rule.str(R.string.cancel)).performClick() // no log attached
        rule.waitForText(rule.str(R.string.feedback_no_label) + " FB-7")
        assertTrue(cloud.body("/api/v1/feedback").contains("https://cdn.example/a.jpg"))
    }
}
