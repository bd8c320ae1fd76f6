package com.mivetec.hub.ui.theme

import androidx.compose.runtime.Composable

/** Convenience accessor for extended colors and the dark-theme flag. */
object ExtendedTheme {
    val colors: ExtendedColors
        /**
         * Reads a composition local, so it can only be called during composition.
         */
        @Composable
        get() = LocalExtendedColors.current

    @Composable
    fun isDarkTheme(): Boolean = LocalIsDarkTheme.current
}
