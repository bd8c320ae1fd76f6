/*
 * Drives ConnectionDialog through its three states by changing one mutable state under a manually
 * advanced test clock. The dialog gets the state plus a submit callback and a dismiss callback,
 * counted by submitted and dismissed. SUCCESS must call submit only after a delay, and FAILED must
 * call dismiss from its OK button.
 */
package com.mivetec.hub.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.R
import com.mivetec.hub.screen.home.registerComponentActivity
import com.mivetec.hub.ui.conpenont.ConnectionDialog
import com.mivetec.hub.ui.conpenont.ConnectionDialogState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The connect dialog: spinner while connecting, success hands on after 800 ms, failure is dismissed by OK. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConnectionDialogTest {
    val rule = createComposeRule()
    /**
     * registerComponentActivity runs before the compose rule launches its activity.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(registerComponentActivity()).around(rule)
    private fun str(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

    @Test
    fun connectingSuccessAndFailure() {
        var state by mutableStateOf(ConnectionDialogState.CONNECTING)
        var submitted = 0
        var dismissed = 0
        // With auto-advance on, the rule would wait for an animation that never ends. Advancing by
        // hand avoids that hang.
        rule.mainClock.autoAdvance = false // the spinner never stops turning
        rule.setContent { ConnectionDialog(state, { submitted++ }, { dismissed++ }) }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText(str(R.string.connecting)).assertExists()

        state = ConnectionDialogState.SUCCESS
        // Sends the state change to composition now, so the next advanceTimeBy recomposes with it.
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText(str(R.string.connection_success)).assertExists()
        assertEquals(0, submitted)
        // After SUCCESS, 100 ms have passed with no submit. 900 more bring it to 1000 ms, past the
        // 800 ms delay, so submit has run exactly once.
        rule.mainClock.advanceTimeBy(900)
        assertEquals(1, submitted)

        state = ConnectionDialogState.FAILED
        Snapshot.sendApplyNotifications()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText(str(R.string.connection_failed_check_case)).assertExists()
        rule.onNodeWithText(str(R.string.ok)).performClick()
        assertEquals(1, dismissed)
    }
}
