/*
 * Drives each sign-in screen in a Robolectric activity against a FakeCloud that answers chosen API
 * paths. Each test then checks where navigation lands, what request body was sent and what token
 * was stored. Most tests follow the same order: answer the endpoint, host the screen under its
 * start route, fill the editable fields by index, tick the agreement, press the button and wait
 * for the route. Refusals are shown by an empty request list or an unchanged route rather than by
 * waiting.
 */
package com.mivetec.hub.screen.login

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sign-in jobs, each from its login page to where the code sends the user, against a local cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w420dp-h1800dp")
class LoginFlowsTest {
    /**
     * Not annotated as a rule itself: it runs only inside chain, which declaredActivity builds
     * around it, so chain is what JUnit applies.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = declaredActivity(rule)

    @Test
    fun passwordLoginByPhoneLeavesTheLoginChain() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/login", LOGIN_DATA)
        val nav = rule.host("LOGIN_ACCOUNT", "FORGET_PASSWORD", "REGISTER", "LOGIN_PHONE_SMS", "USER_PROFILE") { n ->
            composable("LOGIN_ACCOUNT") { LoginByAccount(n) }
        }
        // Fields are picked by their order among editable nodes: 0 is the phone, 1 the password.
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, "abc12345")
        rule.tickAgreement()
        rule.onNodeWithText(rule.str(R.string.login_button)).performClick()
        rule.waitForRoute(nav, "HOME")
        // login_type 1 marks a password login; the email code login below sends 2 together with
        // verification_code.
        assertTrue(cloud.body("/api/v1/auth/login").contains("\"login_type\":1"))
        assertEquals("tok", UserStore.getToken(rule.activity))
    }

    @Test
    fun loginWithoutTheAgreementIsRefused() = FakeCloud().use { cloud ->
        val nav = rule.host("LOGIN_ACCOUNT") { n -> composable("LOGIN_ACCOUNT") { LoginByAccount(n) } }
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, "abc12345")
        // With the clock no longer advancing by itself, the click and the checks after it do not
        // wait for the dialog to go idle.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(rule.str(R.string.login_button)).performClick()
        // The agreement dialog opens instead (its link text keeps Robolectric's compose busy, so
        // it is not waited for); nothing is sent and the page stays.
        Thread.sleep(1000)
        assertTrue(cloud.requests.isEmpty())
        assertEquals("LOGIN_ACCOUNT", nav.currentDestination?.route)
    }

    @Test
    fun emailPasswordLoginShowsTheServerMessageThenLogsIn() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/login", code = 400, msg = "wrong password")
        val nav = rule.host("LOGIN_EMAIL", "FORGET_PASSWORD_EMAIL", "REGISTER_EMAIL", "LOGIN_EMAIL_CODE") { n ->
            composable("LOGIN_EMAIL") { LoginByEmail(n) }
        }
        rule.typeInto(0, "a@b.example")
        rule.typeInto(1, "abc12345")
        rule.tickAgreement()
        rule.onNodeWithText(rule.str(R.string.login_button)).performClick()
        // The error line is the login_failed text with the server's msg appended, here ending in
        // "wrong password".
        rule.waitForText(rule.str(R.string.login_failed) + "wrong password")
        // Swapping the answer and pressing the same button again shows the page stays usable after
        // a refused login.
        cloud.answer("/api/v1/auth/login", LOGIN_DATA)
        rule.onNodeWithText(rule.str(R.string.login_button)).performClick()
        rule.waitForRoute(nav, "HOME")
    }

    @Test
    fun emailCodeLoginSendsTheCode() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/login", LOGIN_DATA)
        val nav = rule.host("LOGIN_EMAIL_CODE", "REGISTER_EMAIL", "LOGIN_EMAIL") { n ->
            composable("LOGIN_EMAIL_CODE") { LoginByEmailCode(n) }
        }
        rule.typeInto(0, "a@b.example")
        rule.typeInto(1, "246810")
        rule.tickAgreement()
        rule.onNodeWithText(rule.str(R.string.login_button)).performClick()
        rule.waitForRoute(nav, "HOME")
        val body = cloud.body("/api/v1/auth/login")
        assertTrue(body.contains("\"login_type\":2") && body.contains("\"verification_code\":\"246810\""))
    }

    @Test
    fun smsLoginOfANewUserAsksForAFirstPassword() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/login", LOGIN_DATA.replace("\"is_new_user\":false", "\"is_new_user\":true"))
        val nav = rule.host("LOGIN_PHONE_SMS", "REGISTER", "LOGIN_ACCOUNT", "RESET_PASSWORD") { n ->
            composable("LOGIN_PHONE_SMS") { LoginByPhoneSms(n) }
        }
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, "123456")
        rule.tickAgreement()
        rule.onNodeWithText(rule.str(R.string.login_or_register)).performClick()
        rule.waitForRoute(nav, "RESET_PASSWORD")
        // passwordType 2 is the first-password case that ResetPassword handles; forgot password
        // uses 1.
        assertEquals(2, SetPassword.passwordType.intValue)
        assertEquals("13800000000", SetPassword.phone.value)
    }

    @Test
    fun oneClickLoginUnavailableFallsBackToAccountLogin() {
        // No FakeCloud here: nothing is answered, and ticking the agreement alone is enough for
        // the screen to move on to LOGIN_ACCOUNT.
        val nav = rule.host("LOGIN_DEFAULT", "LOGIN_ACCOUNT") { n -> composable("LOGIN_DEFAULT") { LoginScreen(n) } }
        rule.tickAgreement()
        rule.waitForRoute(nav, "LOGIN_ACCOUNT")
    }

    @Test
    fun registerByPhoneGoesToTheProfileStep() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/auth/register", LOGIN_DATA)
        val nav = rule.host("REGISTER", "LOGIN_ACCOUNT", "USER_PROFILE") { n -> composable("REGISTER") { RegisterScreen(n) } }
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, "123456")
        rule.typeInto(2, "abcdefgh")
        rule.typeInto(3, "abcdefgh")
        rule.tickAgreement()
        // Both password fields hold abcdefgh and match, yet the click sends nothing.
        rule.onNodeWithText(rule.str(R.string.register)).performClick()
        assertTrue(cloud.requests.isEmpty())
        // Appending 1 makes both fields abcdefgh1, which the screen accepts and sends to
        // /api/v1/auth/register.
        rule.typeInto(2, "1")
        rule.typeInto(3, "1")
        rule.onNodeWithText(rule.str(R.string.register)).performClick()
        rule.waitForRoute(nav, "USER_PROFILE")
        // needShowProfileButton is 1 after registering, as it is after setting a first password.
        assertEquals(1, SetPassword.needShowProfileButton.intValue)
        assertEquals("tok", UserStore.getToken(rule.activity))
    }

    @Test
    fun bindPhoneThenItsSuccessPageLeavesTheLoginChain() = FakeCloud().use { cloud ->
        cloud.answer("/api/v1/oauth/bindphone", "null")
        val nav = rule.host("BIND_PHONE") { n ->
            composable("BIND_PHONE") { BindPhoneScreen(n) }
            composable("BIND_PHONE_SUCCESS") { BindPhoneSuccess(n) }
        }
        // Pressing bind with both fields empty must send nothing.
        rule.onNodeWithText(rule.str(R.string.bind)).performClick()
        assertTrue(cloud.requests.isEmpty())
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, "123456")
        rule.onNodeWithText(rule.str(R.string.bind)).performClick()
        rule.waitForRoute(nav, "BIND_PHONE_SUCCESS")
        assertTrue(cloud.body("/api/v1/oauth/bindphone").contains("\"contact\":\"13800000000\""))
        // The success page's ok button leaves the bind flow for HOME.
        rule.onNodeWithText(rule.str(R.string.ok)).performClick()
        rule.waitForRoute(nav, "HOME")
    }
}
