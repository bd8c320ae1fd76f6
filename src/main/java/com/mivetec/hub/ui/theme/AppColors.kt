/*
 * Maps color names onto the active theme, with each property read fresh from a theme object
 * whenever it is accessed rather than stored, so callers follow light/dark changes. The Material
 * roles come from MaterialTheme.colorScheme and the extra roles from ExtendedTheme.colors.
 */
package com.mivetec.hub.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 应用颜色系统 - 根据系统明暗模式自动切换
 * 使用方式：AppColors.primary, AppColors.cardBackground 等
 */
object AppColors {
    // 直接使用 MaterialTheme.colorScheme 中的颜色，确保主题切换生效
    val primary: Color
        @Composable
        get() = MaterialTheme.colorScheme.primary
    
    val onPrimary: Color
        @Composable
        get() = MaterialTheme.colorScheme.onPrimary
    
    val surface: Color
        @Composable
        get() = MaterialTheme.colorScheme.surface  // 普通内容块背景
    
    val onSurface: Color
        @Composable
        get() = MaterialTheme.colorScheme.onSurface
    
    val onSurfaceVariant: Color
        @Composable
        get() = MaterialTheme.colorScheme.onSurfaceVariant
    
    val background: Color
        @Composable
        get() = MaterialTheme.colorScheme.background  // 页面整体背景
    
    val onBackground: Color
        @Composable
        get() = MaterialTheme.colorScheme.onBackground
    
    val outline: Color
        @Composable
        get() = MaterialTheme.colorScheme.outline
    
    // 扩展颜色
    val secondaryText: Color
        /**
         * These read ExtendedTheme.colors instead of MaterialTheme, so they reflect whichever
         * extended color set is in scope where they are read.
         */
        @Composable
        get() = ExtendedTheme.colors.secondaryText
    
    val tertiaryText: Color
        @Composable
        get() = ExtendedTheme.colors.tertiaryText
    
    val cardBackground: Color
        @Composable
        get() = ExtendedTheme.colors.cardBackground
    
    val accentTeal: Color
        @Composable
        get() = ExtendedTheme.colors.accentTeal
    
    val success: Color
        @Composable
        get() = ExtendedTheme.colors.success
    
    // 渐变颜色
    val gradientPink: Color
        /**
         * This returns the themed value, not the top-level gradientPink constant of the same name
         * in Color.kt.
         */
        @Composable
        get() = ExtendedTheme.colors.gradientPink
    
    val gradientBlue: Color
        @Composable
        get() = ExtendedTheme.colors.gradientBlue
}
