/*
 * Drives two starts of the app in one process through AppDriver. The first start must show the
 * consent page, and a tap on agree must lead to the home screen and store the consent flag. The
 * second start comes after a language has been kept, and it must open on home in that language
 * without asking for consent again.
 */
package com.mivetec.hub

import com.ixreno.standin.StandInGattShadow
import com.mivetec.hub.screen.splash.appDataStore
import com.mivetec.hub.utils.AppLocaleManager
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

/** MyApp and MainActivity start: splash, consent on the first start only, then HOME; the kept language applies. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInGattShadow::class])
class AppStartTest {
    @Test
    fun consentOnFirstStartThenHomeAndNotAskedAgain() {
        val first = AppDriver().start()
        val res = first.app.resources
        val consentTitle = res.getString(R.string.privacy_agreement_title)
        // Either text counts as the home screen.
        val home = listOf(R.string.searching_device, R.string.no_device_found).map(res::getString)
        assertTrue(first.settle(5000) { first.shows(consentTitle) })
        first.tap(res.getString(R.string.agree))
        assertTrue(first.settle(8000) { home.any(first::shows) })
        // Agreeing must leave true under the "allow_privacy" key of appDataStore.
        assertEquals(true, runBlocking { first.app.appDataStore.data.first()[booleanPreferencesKey("allow_privacy")] })
        first.stop()

        // The language chosen in the app is applied when it starts again.
        AppLocaleManager.setPersistedLanguage(first.app, "zh-CN")
        val second = AppDriver().start()
        // The applied locale is carried by the activity's resources, not the app's, so the home
        // texts are looked up again from them in Chinese.
        val shown = second.activity.get().resources
        assertEquals("zh", shown.configuration.locales[0].language)
        val homeNow = listOf(R.string.searching_device, R.string.no_device_found).map(shown::getString)
        assertTrue(second.settle(8000) { homeNow.any(second::shows) })
        assertFalse(second.shows(shown.getString(R.string.privacy_agreement_title)))
        second.stop()
    }
}
