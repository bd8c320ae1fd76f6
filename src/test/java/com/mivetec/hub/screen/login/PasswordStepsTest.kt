/*
 * Runs the two password screens: SetPasswordScreen for a forgotten password and ResetPassword for
 * a new user's first one. SetPassword's shared state (type, phone, code) and a stored login are
 * set before the screen is hosted, so the screen starts from them. Each test then checks the
 * request body, the route reached and the stored session.
 */
package com.mivetec.hub.screen.login

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.screen.user.ResetPassword
import com.mivetec.hub.screen.user.SetPasswordScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Forgot password (new password with the code) and a new user's first password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class PasswordStepsTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun forgotPasswordResetsWithTheCodeAndSignsOut() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/reset-password")
        // A stored session lets the last check see the reset sign the user out, with the stored
        // token cleared.
        UserStore.saveLoginData(rule.activity, com.google.gson.Gson().fromJson(LOGIN_DATA, Map::class.java))
        // Type 1 picks the forgot-password path. The code 654321 set below is what the reset
        // request carries as verification_code.
        SetPassword.setPasswordType(1)
        SetPassword.setPhone("13800000000")
        SetPassword.setVerifyCode("654321")
        val nav = rule.host("SET_PASSWORD", "USER_CENTER") { n -> composable("SET_PASSWORD") { SetPasswordScreen(n) } }
        rule.typeInto(0, "abc12345")
        // abc12346 differs from the first field only in its last digit, so the click sends
        // nothing.
        rule.typeInto(1, "abc12346")
        rule.onNodeWithText(rule.str(R.string.next_step)).performClick()
        assertTrue(cloud.requests.isEmpty())
        // Replaced rather than typed into, so the second field becomes exactly abc12345 and
        // matches the first.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("abc12345")
        rule.onNodeWithText(rule.str(R.string.next_step)).performClick()
        rule.waitForRoute(nav, "USER_CENTER")
        val body = cloud.body("/api/v1/auth/reset-password")
        assertTrue(body.contains("\"verification_code\":\"654321\"") && body.contains("\"new_password\":\"abc12345\""))
        assertEquals("", UserStore.getToken(rule.activity))
    }

    @Test
    fun newUserSetsAFirstPasswordThenCompletesTheProfile() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/user/set-password")
        UserStore.saveLoginData(
            rule.activity,
            com.google.gson.Gson().fromJson(LOGIN_DATA.replace("\"sex\":1", "\"sex\":0"), Map::class.java)
        )
        SetPassword.setPasswordType(2)
        SetPassword.setPhone("13800000000")
        val nav = rule.host("RESET_PASSWORD", "USER_PROFILE") { n -> composable("RESET_PASSWORD") { ResetPassword(n) } }
        rule.typeInto(0, "abc12345")
        rule.typeInto(1, "abc12345")
        rule.onNodeWithText(rule.str(R.string.complete)).performClick()
        rule.waitForRoute(nav, "USER_PROFILE")
        // A first password goes out as password, not as new_password with a code as in the reset
        // above.
        assertTrue(cloud.body("/api/v1/user/set-password").contains("\"password\":\"abc12345\""))
        assertEquals(1, SetPassword.needShowProfileButton.intValue)
    }
}
