/*
 * Checks the user centre and profile screens against the stub cloud after SMS sign-in. It covers
 * what the centre shows for logged-out, normal and VIP users, and whether nickname, avatar and
 * birthday edits reach the profile. Screens are hosted with rule.host, and each check reads the
 * stored profile back through UserStore.getUserInfo beside what the screen shows. Demo is the
 * nickname these tests expect the stub to give the signed-in user.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user centre header and VIP state from the server profile; profile edits saved on the cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserCentreAndProfileTest {
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain = userScreensRule(rule)

    private val ctx: Context get() = rule.activity

    @Test
    fun loggedOutCentreOffersLogin() {
        rule.host("USER_CENTER") { n -> composable("USER_CENTER") { UserScreen(n) } }
        rule.waitForText(rule.str(R.string.login_now))
    }

    @Test
    fun centreShowsTheProfileAndTurnsVipOnlyWhenTheServerSaysSo() {
        signIn(ctx)
        // MY_ORDERS is a plain page here, used only to leave the centre and come back to it.
        val nav = rule.host("USER_CENTER", "MY_ORDERS") { n -> composable("USER_CENTER") { UserScreen(n) } }
        rule.waitForText("Demo")
        rule.waitForText(rule.str(R.string.non_vip_header_hint))
        // Membership granted on the server (a redeem code); the centre reloads the profile on return.
        runBlocking { assertEquals(200, Service.membershipRedeem(ctx, json("code" to "VIP30DEMO")).code) }
        rule.onNodeWithText(rule.str(R.string.my_orders)).performClick()
        rule.waitForRoute(nav, "MY_ORDERS")
        rule.runOnIdle { nav.popBackStack() }
        // vip_header_hint takes an argument. Formatting it with # and keeping the text before it
        // gives a fixed prefix to look for, whatever the real argument is.
        rule.waitForText(rule.str(R.string.vip_header_hint, "#").substringBefore("#").trim())
        // The non-VIP hint must be gone once the VIP header shows.
        assertTrue(rule.onAllNodesWithText(rule.str(R.string.non_vip_header_hint)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun nicknameRefusesEmptyThenIsSavedAndShownAgain() {
        signIn(ctx)
        val nav = rule.host("USER_PROFILE") { n ->
            composable("USER_PROFILE") { UserProfile(n) }
            composable("SET_NICKNAME") { SetNickName(n) }
        }
        rule.waitForText("Demo")
        rule.onNodeWithText(rule.str(R.string.nickname)).performClick()
        rule.waitForRoute(nav, "SET_NICKNAME")
        rule.waitForText("Demo")
        // The field is emptied and confirm pressed. The screen must stay put, and the stored
        // nickname must remain Demo.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        rule.onNodeWithText("确认").performClick()
        rule.waitForIdle()
        assertEquals("SET_NICKNAME", nav.currentDestination?.route)
        assertEquals("Demo", runBlocking { UserStore.getUserInfo(ctx) }!!.nickname)

        // typeInto appends, and the field is empty here after the replacement above.
        rule.typeInto(0, "Mia")
        rule.onNodeWithText("确认").performClick()
        rule.waitForRoute(nav, "USER_PROFILE")
        rule.waitForText("Mia")
        assertEquals("Mia", runBlocking { UserStore.getUserInfo(ctx) }!!.nickname)
    }

    @Test
    fun croppedAvatarIsUploadedAndSetOnTheProfile() {
        signIn(ctx)
        // What onCropResult hands on after UCrop: the cropped image read into memory.
        val payload = mutableStateOf<AvatarBinaryPayload?>(AvatarBinaryPayload("avatar.png", "image/png", byteArrayOf(1, 2, 3, 4)))
        val avatarUri = mutableStateOf("")
        // AvatarUploadTask runs directly with the payload, skipping the picker and the crop. It
        // writes the uploaded file's address into avatarUri.
        runBlocking { AvatarUploadTask(ctx, "failed", "ok", payload, avatarUri).run() }
        // The address must point under /files/upload/ and match the profile's avatar_url.
        assertTrue(avatarUri.value.contains("/files/upload/"))
        assertEquals(avatarUri.value, runBlocking { UserStore.getUserInfo(ctx) }!!.avatar_url)
    }

    @Test
    fun birthdayIsSavedOnTheCloudAndShownOnTheProfile() {
        signIn(ctx)
        val nav = rule.host("USER_PROFILE") { n ->
            composable("USER_PROFILE") { UserProfile(n) }
            composable("SET_BIRTHDAY") { SetBirthday(n) }
        }
        rule.onNodeWithText(rule.str(R.string.birthday)).performClick()
        rule.waitForRoute(nav, "SET_BIRTHDAY")
        // No date is picked, so confirming saves the picker's current date. The expected values
        // are therefore read from the stored prefs rather than fixed in the test.
        rule.waitForIdle()
        rule.onNodeWithText("确认修改").performScrollTo().performClick()
        rule.waitForRoute(nav, "USER_PROFILE")
        // The UserInfo preferences hold the shown birthday text and its millisecond value. The
        // profile's birthday field must equal that millisecond value.
        val prefs = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
        val shown = prefs.getString("birthday", null)!!
        rule.waitForText(shown)
        assertEquals(prefs.getLong("birthday_millis", 0L), runBlocking { UserStore.getUserInfo(ctx) }!!.birthday)
    }
}
