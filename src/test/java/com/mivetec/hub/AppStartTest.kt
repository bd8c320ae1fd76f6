package com.mivetec.hub

import com.ixreno.standin.StandInGattShadow
import com.mivetec.hub.screen.splash.appDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MyApp and MainActivity start: splash, consent on the first start only, then HOME. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGattShadow::class])
class AppStartTest {
    @Test
    fun consentOnFirstStartThenHomeAndNotAskedAgain() {
        val first = AppDriver().start()
        val res = first.app.resources
        val consentTitle = res.getString(R.string.privacy_agreement_title)
        val home = listOf(R.string.searching_device, R.string.no_device_found).map(res::getString)
        assertTrue(first.settle(5000) { first.shows(consentTitle) })
        first.tap(res.getString(R.string.agree))
        assertTrue(first.settle(8000) { home.any(first::shows) })
        assertEquals(true, runBlocking { first.app.appDataStore.data.first()[booleanPreferencesKey("allow_privacy")] })
        first.stop()

        val second = AppDriver().start()
        assertTrue(second.settle(8000) { home.any(second::shows) })
        assertFalse(second.shows(consentTitle))
        second.stop()
    }
}
