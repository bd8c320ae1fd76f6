/*
 * Reads the theme mode flow before and after setThemeMode, to check the default and that a written
 * mode is read back.
 */
package com.mivetec.hub

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivetec.hub.data.ThemeMode
import com.mivetec.hub.data.setThemeMode
import com.mivetec.hub.data.themeModeFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The display mode is kept in the "app_settings" store that MainActivity reads at start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeModeTest {
    @Test
    fun chosenModeIsKeptAndSystemIsTheDefault() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A fresh Robolectric app has nothing stored yet, so the flow gives SYSTEM.
        assertEquals(ThemeMode.SYSTEM, context.themeModeFlow().first())
        setThemeMode(context, ThemeMode.DARK)
        assertEquals(ThemeMode.DARK, context.themeModeFlow().first())
    }
}
