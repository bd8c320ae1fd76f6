/*
 * Names three tabs: installed, favorite and purchased.
 */
package com.mivetec.hub.screen.dial

internal enum class ThemeMainTab {
    INSTALLED,
    FAVORITE,
    PURCHASED
}
