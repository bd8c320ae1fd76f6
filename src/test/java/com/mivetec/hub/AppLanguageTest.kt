package com.mivetec.hub

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.utils.AppLocaleManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chosen app language is stored and applied to the context of the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "en-rUS")
class AppLanguageTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun chosenLanguageIsKeptAndFollowSystemFallsBackToTheSystemLocale() {
        AppLocaleManager.applyLocale(app, "de")
        // A later start wraps its base context from the stored choice.
        val restarted = AppLocaleManager.wrapContext(app)
        assertEquals("de", restarted.resources.configuration.locales[0].language)

        AppLocaleManager.setPersistedLanguage(app, "default")
        val followSystem = AppLocaleManager.wrapContext(app)
        assertEquals(
            android.content.res.Resources.getSystem().configuration.locales[0].language,
            followSystem.resources.configuration.locales[0].language,
        )
    }
}
