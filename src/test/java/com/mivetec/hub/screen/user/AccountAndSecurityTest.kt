/*
 * Drives the account-security screens in Compose against the stub cloud and checks the server-side
 * result through Service calls. Each test signs in by SMS code and hosts the screens under test
 * with rule.host, below a plain HOME page. It types into text fields by index and waits for a
 * route or text. userScreensRule starts the stub server and clears the stored login around each
 * test. Final checks log in with a password directly: 200 means accepted, and 4001 is the code
 * these tests expect for a refused login.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.composable
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.login.SetPassword
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Change phone, change password, logout, deactivate with the code. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountAndSecurityTest {
    /**
     * This field is not annotated as a rule itself. It runs inside chain, so the stub server and
     * the cleared store are ready before the activity starts.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = userScreensRule(rule)

    /**
     * Read through a getter because the activity exists only once the rule has launched it.
     */
    private val ctx: Context get() = rule.activity

    /**
     * Uses login type 1 with a password, unlike signIn's type 2 with a code, and returns only the
     * response code.
     */
    private fun passwordLogin(contact: String, password: String) = runBlocking {
        Service.userLoginCommon(ctx, json("contact" to contact, "password" to password, "login_type" to 1)).code
    }

    @Test
    fun changePhoneRefusesAWrongCodeThenMovesTheAccount() {
        signIn(ctx)
        val nav = rule.host("PHONE_ALTER", "USER_CENTER") { n ->
            composable("PHONE_ALTER") { PhoneAlter(n) }
            composable("SET_NEW_PHONE") { SetNewPhoneNumber(n) }
        }
        // Field 0 takes the current phone and field 1 its code. codeFor sends the code on the stub
        // and returns it.
        rule.typeInto(0, "13800000000")
        rule.typeInto(1, codeFor(ctx, "13800000000"))
        rule.onNodeWithText(rule.str(R.string.phone_change_submit)).performClick()
        rule.waitForRoute(nav, "SET_NEW_PHONE")

        rule.typeInto(0, "13900000009")
        // The real code is requested now so one is pending on the stub, but a wrong one is typed
        // first to see the refusal.
        val code = codeFor(ctx, "13900000009")
        rule.typeInto(1, "000000")
        rule.onNodeWithText(rule.str(R.string.phone_change_submit)).performClick()
        rule.waitForText("wrong verification code")

        // performTextReplacement is used rather than typeInto, since typing would append to the
        // wrong code already in field 1.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        rule.onNodeWithText(rule.str(R.string.phone_change_submit)).performClick()
        rule.waitForRoute(nav, "USER_CENTER")
        // An empty stored token shows the session was ended. The account's password abc12345 then
        // logs in under the new number.
        assertEquals("", UserStore.getToken(ctx))
        assertEquals(200, passwordLogin("13900000009", "abc12345"))
    }

    @Test
    fun changePasswordWithTheCode() {
        signIn(ctx)
        // Phone and code are set directly, so SetNewPassword has them without going through the
        // screens before it.
        SetPassword.setPhone("13800000000")
        SetPassword.setVerifyCode(codeFor(ctx, "13800000000"))
        val nav = rule.host("SET_NEW_PASSWORD", "USER_CENTER") { n -> composable("SET_NEW_PASSWORD") { SetNewPassword(n) } }
        rule.typeInto(0, "newpass99")
        rule.typeInto(1, "newpass99")
        rule.onNodeWithText(rule.str(R.string.complete)).performClick()
        rule.waitForRoute(nav, "USER_CENTER")
        // The old password is now refused with 4001, and the new one is accepted.
        assertEquals(4001, passwordLogin("13800000000", "abc12345"))
        assertEquals(200, passwordLogin("13800000000", "newpass99"))
    }

    @Test
    fun logoutClearsTheSession() {
        signIn(ctx)
        val nav = rule.host("USER_ACCOUNT", "USER_CENTER") { n -> composable("USER_ACCOUNT") { UserAccount(n) } }
        // performScrollTo brings the logout entry into view before the click. The next click
        // confirms the dialog.
        rule.onNodeWithText(rule.str(R.string.logout)).performScrollTo().performClick()
        rule.onNodeWithText(rule.str(R.string.about_confirm)).performClick()
        rule.waitForRoute(nav, "USER_CENTER")
        assertEquals("", UserStore.getToken(ctx))
    }

    @Test
    fun deactivateChecksTheCodeAndLandsOnLogin() {
        signIn(ctx)
        val nav = rule.host("ACCOUNT_DEACTIVATE", "LOGIN_DEFAULT") { n ->
            composable("ACCOUNT_DEACTIVATE") { AccountDeactivate(n) }
            composable("ACCOUNT_DEACTIVATE_VERIFY") { AccountDeactivateVerify(n) }
        }
        // Lets the screen settle before scrolling to its continue button.
        rule.waitForIdle()
        rule.onNodeWithText(rule.str(R.string.continue_text)).performScrollTo().performClick()
        // The confirm dialog's button has the same label; it is the last one.
        rule.onAllNodesWithText(rule.str(R.string.continue_text)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForRoute(nav, "ACCOUNT_DEACTIVATE_VERIFY")
        rule.waitForText("138")
        // A real code is requested and its value dropped, so a code is pending on the stub while a
        // wrong one is tried.
        codeFor(ctx, "13800000000")
        rule.typeInto(1, "000000")
        rule.onNodeWithText(rule.str(R.string.next_step)).performClick()
        // This failure shows only as a toast, so the wait polls the latest toast text for up to 15
        // seconds.
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == rule.str(R.string.operation_failed) }

        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(codeFor(ctx, "13800000000"))
        rule.onNodeWithText(rule.str(R.string.next_step)).performClick()
        rule.waitForRoute(nav, "LOGIN_DEFAULT")
        // The deactivation screens are gone: Back on login leads to the page before them.
        assertEquals("HOME", rule.runOnIdle { nav.previousBackStackEntry?.destination?.route })
        assertEquals("", UserStore.getToken(ctx))
        // After deactivation, the password login is refused.
        assertEquals(4001, passwordLogin("13800000000", "abc12345"))
    }
}
