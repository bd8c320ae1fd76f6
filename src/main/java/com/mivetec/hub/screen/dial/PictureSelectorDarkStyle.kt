/*
 * Builds a dark-themed style object for the photo picker library, filling its title bar, main list
 * and bottom bar sub-styles from a small set of shared hex colour constants. The sub-styles are
 * only attached to the returned style after their fields are set. Each call to create() allocates
 * fresh style objects and re-parses every colour string. Color.parseColor throws
 * IllegalArgumentException on a malformed string, so an edited constant fails at create() time
 * rather than at build time.
 */
package com.mivetec.hub.screen.dial

import android.graphics.Color
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.style.TitleBarStyle

internal object PictureSelectorDarkStyle {

    fun create(): PictureSelectorStyle {
        val style = PictureSelectorStyle()

        // --- Title/toolbar area (top bar) ---
        val titleBarStyle = TitleBarStyle()
        // The normal and preview title bars share BAR_BACKGROUND, so both headers look the same.
        titleBarStyle.titleBackgroundColor = Color.parseColor(BAR_BACKGROUND)
        titleBarStyle.previewTitleBackgroundColor = Color.parseColor(BAR_BACKGROUND)
        titleBarStyle.titleTextColor = Color.parseColor(TEXT_PRIMARY)
        titleBarStyle.titleCancelTextColor = Color.parseColor(TEXT_PRIMARY)
        // The separator line is made transparent and also switched off, so no line shows under the
        // title bar.
        titleBarStyle.titleBarLineColor = Color.TRANSPARENT
        titleBarStyle.setDisplayTitleBarLine(false)
        style.titleBarStyle = titleBarStyle

        // --- Main list background + select mode styles ---
        val selectMainStyle = SelectMainStyle()
        selectMainStyle.statusBarColor = Color.parseColor(BAR_BACKGROUND)
        selectMainStyle.navigationBarColor = Color.parseColor(BAR_BACKGROUND)
        // Left false to go with the dark bar colours set above.
        selectMainStyle.isDarkStatusBarBlack = false
        selectMainStyle.mainListBackgroundColor = Color.parseColor(PAGE_BACKGROUND)
        // Preview uses pure black rather than PAGE_BACKGROUND, so previewed media sits on a darker
        // backdrop than the grid.
        selectMainStyle.previewBackgroundColor = Color.BLACK
        selectMainStyle.selectTextColor = Color.parseColor(TEXT_PRIMARY)
        selectMainStyle.selectNormalTextColor = Color.parseColor(TEXT_MUTED)
        selectMainStyle.adapterCameraBackgroundColor = Color.parseColor("#3A3A3C")
        selectMainStyle.adapterCameraTextColor = Color.parseColor(TEXT_PRIMARY)
        style.selectMainStyle = selectMainStyle

        // --- Bottom nav bar ---
        val bottomNavBarStyle = BottomNavBarStyle()
        bottomNavBarStyle.bottomNarBarBackgroundColor = Color.parseColor(BAR_BACKGROUND)
        bottomNavBarStyle.bottomPreviewNarBarBackgroundColor = Color.parseColor(BAR_BACKGROUND)
        // Normal and selected preview text both use ACCENT, so this text does not change colour
        // when selected.
        bottomNavBarStyle.bottomPreviewNormalTextColor = Color.parseColor(ACCENT)
        bottomNavBarStyle.bottomPreviewSelectTextColor = Color.parseColor(ACCENT)
        bottomNavBarStyle.bottomSelectNumTextColor = Color.WHITE
        bottomNavBarStyle.bottomOriginalTextColor = Color.parseColor(TEXT_MUTED)
        bottomNavBarStyle.bottomEditorTextColor = Color.parseColor(TEXT_MUTED)
        style.bottomBarStyle = bottomNavBarStyle

        return style
    }

    private const val PAGE_BACKGROUND = "#111113"
    private const val BAR_BACKGROUND = "#2F3036"
    private const val ACCENT = "#FFFF6B35"
    private const val TEXT_PRIMARY = "#FFFFFFFF"
    /**
     * Color.parseColor reads eight-digit values as #AARRGGBB, so the first pair sets opacity and
     * this muted text is a translucent white.
     */
    private const val TEXT_MUTED = "#B3FFFFFF"
}
