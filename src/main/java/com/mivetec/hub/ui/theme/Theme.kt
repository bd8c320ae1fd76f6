/*
 * Builds the app's Compose theme: a fixed pair of Material light/dark color schemes plus a
 * matching pair of extra color sets, chosen by one dark-mode flag. QYSoundTheme selects both sets,
 * paints the hosting window's system bars and backgrounds to match after each composition, and
 * then provides the extra colors, the dark flag and a density whose font scale is pinned at 1 to
 * everything inside MaterialTheme. Composables read the extra colors through LocalExtendedColors
 * and the flag through LocalIsDarkTheme.
 */
package com.mivetec.hub.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat
import com.mivetec.hub.log.AppLogUtils

// 扩展颜色提供者

val LocalExtendedColors = staticCompositionLocalOf {
    // Fallback used only when no provider is above the reader. Its card fields use cardBackground,
    // whereas LightExtendedColors uses myCardBackgroundLight, so the fallback and the light set
    // can differ.
    ExtendedColors(
        // 文本
        secondaryText = lightSecondaryText,
        tertiaryText = lightTertiaryText,
        
        // 卡片 - 白天模式
        cardBackground = cardBackground,
        myCardBackground = cardBackground,
        cardArrowIconColor = cardArrowIconColor,

        accentTeal = accentTeal,

        
        // 渐变 - 使用白天模式的值作为默认值
        gradientPink = gradientPink,
        gradientBlue = gradientBlue,
        gradientPinkAlpha = gradientPinkAlpha,
        gradientBlueAlpha = gradientBlueAlpha,
        
        // 状态
        success = success,

        
        cardButtonDefault = cardButtonDefault
    )
}

/**
 * 白天/夜间模式指示器，用于在Composable中判断当前应用的主题模式
 * 它使用的是应用自己的主题状态而不是系统设置
 */
val LocalIsDarkTheme = staticCompositionLocalOf { true }

// 白天模式扩展颜色
private val LightExtendedColors = ExtendedColors(
    // 文本
    secondaryText = lightSecondaryText,
    tertiaryText = lightTertiaryText,
    
    // 卡片 - 白天模式
    cardBackground = myCardBackgroundLight,
    myCardBackground = myCardBackgroundLight,
    cardArrowIconColor = cardArrowIconColor,
    
    // 强调色
    accentTeal = accentTeal,

    
    // 渐变 - 白天模式
    gradientPink = gradientPink,
    gradientBlue = gradientBlue,
    gradientPinkAlpha = gradientPinkAlpha,
    gradientBlueAlpha = gradientBlueAlpha,
    
    // 状态
    success = success,

    
    cardButtonDefault = cardButtonDefault
)

/**
 * Dark counterpart of LightExtendedColors. Its gradient colors are literals here, while success is
 * the same value in both sets.
 */
private val DarkExtendedColors = ExtendedColors(
    // 文本
    secondaryText = darkSecondaryText,
    tertiaryText = darkTertiaryText,
    
    // 卡片 - 夜间模式
    cardBackground = cardBackgroundDark,
    myCardBackground = myCardBackgroundDark,
    cardArrowIconColor = cardArrowIconColorDark,
    
    // 强调色
    accentTeal = accentTealDark,

    
    // 渐变
    gradientPink = Color(0xFF3A2A3A),
    gradientBlue = Color(0xFF1A3A4A),
    gradientPinkAlpha = Color(0x663A2A3A),
    gradientBlueAlpha = Color(0x661A3A4A),
    
    // 状态
    success = success,

    
    cardButtonDefault = cardButtonDefaultDark
)

/**
 * 夜间模式配色方案
 */
private val DarkColorScheme = darkColorScheme(
    // 主色调
    primary = primaryDark,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF004C99),
    onPrimaryContainer = Color.White,
    
    // 辅助色
    secondary = purpleGrey80,
    
    // 特殊色
    tertiary = pink80,
    
    // 背景和表面
    background = darkBackground,
    onBackground = darkOnBackground,
    surface = darkSurface,
    onSurface = darkOnSurface,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = darkOnSurfaceVariant,
    
    // 错误
    error = error,
    
    // 轮廓
    outline = Color(0xFF5C5C5C),
    outlineVariant = Color(0xFF3C3C3C)
)

/**
 * 白天模式配色方案
 */
private val LightColorScheme = lightColorScheme(
    // 主色调
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4FF),
    onPrimaryContainer = Color(0xFF001B3D),
    
    // 辅助色
    secondary = purpleGrey40,
    
    // 特殊色
    tertiary = pink40,
    
    // 背景和表面
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnSurface,
    surfaceVariant = lightSurfaceVariant,
    onSurfaceVariant = lightOnSurfaceVariant,
    
    // 错误
    error = error,
    
    // 轮廓
    outline = Color(0xFFD9D9D9),
    outlineVariant = Color(0xFFE8E8E8)
)

/**
 * Picks the color schemes from darkTheme and dynamicColor, syncs the window's bars with them, and
 * wraps content in the providers and MaterialTheme.
 */
@Composable
fun QYSoundTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branch order matters: the dynamic scheme wins only when the flag is set and the API is 31 or
    // higher. For example, dynamicColor = true on API 30 falls through to the static scheme.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The context is read only in this branch, because the dynamic scheme functions need
            // it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }
    // The extra colors ignore dynamicColor, so under a dynamic scheme they still come from the
    // static pairs.
    val extendedColors = if (darkTheme) DarkExtendedColors else LightExtendedColors
    // Captured before the provider below overrides LocalDensity, so this holds the system's
    // density and font scale.
    val originalDensity = LocalDensity.current
    
    // The view is taken from composition so the side effect can reach the host window.
    val view = LocalView.current
    // Runs after every successful composition, reapplying the window settings whenever darkTheme
    // or the schemes change.
    SideEffect {
        // The safe cast fails for any context that is not itself an Activity, and then the window
        // is left untouched.
        val activity = view.context as? Activity ?: return@SideEffect
        val window = activity.window

        // 使用 WindowCompat 以兼容高版本
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // 深色模式时状态栏和导航栏均为黑色；
        // 浅色模式时状态栏使用背景色，导航栏使用卡片背景色
        val bg = colorScheme.background.toArgb()
        // In dark mode both bars are black. In light mode the status bar takes the scheme
        // background, which may be dynamic.
        val statusBg = if (darkTheme) Color.Black.toArgb() else bg
        // In light mode the navigation bar takes myCardBackground from the static light set, not
        // from the scheme.
        val navBg = if (darkTheme) Color.Black.toArgb() else extendedColors.myCardBackground.toArgb()
        window.statusBarColor = statusBg
        window.navigationBarColor = navBg

        // 同步窗口与 decorView 背景
        window.setBackgroundDrawable(ColorDrawable(bg))
        // The window drawable and the decor view get the same background, so the areas behind
        // edge-to-edge content match.
        window.decorView.setBackgroundColor(bg)

        // 关闭导航栏对比度强制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This call exists only on API 29 and above, hence the version guard.
            window.setNavigationBarContrastEnforced(false)
        }

        // The log runs after the assignments, so it reports the values that were just set.
        AppLogUtils.d(
            "ThemeBars",
            "isDark=$darkTheme fitsSystemWindows=${window.decorView.getFitsSystemWindows()} status=${window.statusBarColor} nav=${window.navigationBarColor} sdk=${Build.VERSION.SDK_INT}"
        )
        
        // 使用 WindowInsetsControllerCompat 设置状态栏和导航栏图标颜色
        WindowCompat.getInsetsController(window, view)?.apply {
            // True asks for dark icons, which suits the light bar backgrounds set above.
            isAppearanceLightStatusBars = !darkTheme  // 白天时为 true（深色图标），夜间时为 false（浅色图标）
            isAppearanceLightNavigationBars = !darkTheme  // 白天时为 true（深色图标），夜间时为 false（浅色图标）
        }
    }
    
    // 保留原有的 density，但固定 fontScale 为 1，忽略系统字体缩放
    val customDensity = Density(
        density = originalDensity.density,
        fontScale = 1f // 保持字体大小不变
    )

        // Everything in content, MaterialTheme included, sees these values. With fontScale fixed
        // at 1, a system font scale of 1.3 is ignored and 16.sp renders the same size as 16.dp.
        CompositionLocalProvider(
            LocalDensity provides customDensity,
            LocalIsDarkTheme provides darkTheme,
            LocalExtendedColors provides extendedColors
        ) {
            // Typography is not chosen per mode; only the color scheme changes with darkTheme.
            MaterialTheme(
                colorScheme = colorScheme,
                typography = Typography,
                content = content
            )
        }
    }
