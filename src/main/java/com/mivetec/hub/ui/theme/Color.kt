package com.mivetec.hub.ui.theme

import androidx.compose.ui.graphics.Color

// ========== 主色调（蓝色） ==========
val primary = Color(0xFF007BFF)        // 主蓝色
/**
 * This has the same value as Primary but is a separate constant. Editing one does not change the
 * other.
 */
val primaryDark = Color(0xFF007BFF)    // 主蓝色（深色模式也使用相同的蓝色）

// ========== 背景色（明亮模式） ==========
val lightBackground = Color(0xFFF2F2F2)        // 页面背景（浅灰）
val lightSurface = Color(0xFFFFFFFF)          // 卡片/列表项背景（纯白）
val lightSurfaceVariant = Color(0xFFF5F5F5)    // 列表项背景

// ========== 文字颜色（明亮模式） ==========
val lightOnBackground = Color(0xFF1C1B1F)      // 主要文字
/**
 * This is a separate shade from LightOnBackground, so card text and page text can be tuned
 * independently.
 */
val lightOnSurface = Color(0xFF141414)          // 卡片上的主要文字（深色）
val lightOnSurfaceVariant = Color(0xFF626366)   // 次要文字
/**
 * This grey is distinct from LightOnSurfaceVariant even though both are labelled secondary text.
 * Keep the values apart.
 */
val lightSecondaryText = Color(0xFF757575)      // 次要文字
val lightTertiaryText = Color(0xFF999999)       // 弱化文字

// ========== 背景色（深色模式） ==========
val darkBackground = Color(0xFF121212)         // 页面背景
val darkSurface = Color(0xFF1E1E1E)            // 卡片/列表项背景
val darkSurfaceVariant = Color(0xFF2C2C2C)     // 列表项背景

// ========== 文字颜色（深色模式） ==========
val darkOnBackground = Color(0xFFE6E6E6)       // 主要文字
val darkOnSurface = Color(0xFFFFFFFF)          // 卡片上的主要文字（纯白）
val darkOnSurfaceVariant = Color(0xFFB0B0B0)   // 次要文字
val darkSecondaryText = Color(0xFFA0A0A0)      // 次要文字
val darkTertiaryText = Color(0xFF808080)        // 弱化文字

// ========== 卡片按钮默认色 ==========
// 明亮模式：深灰，带透明度
val cardButtonDefault = Color(52, 55, 60, 96)     // 卡片按钮默认色（带透明度）
// 深色模式：深灰
val cardButtonDefaultDark = Color(52, 55, 60, 255)  // 卡片按钮默认色（深灰）

// ========== 功能色 ==========
val success = Color(0xFF00DB28)                // 成功/开关开启色（绿色）
val error = Color(0xFFFF4444)                  // 错误/关闭色（红色）

// ========== 渐变颜色 ==========
val gradientPink = Color(0xFFFFF1FE)           // 粉色渐变（明亮模式）
val gradientBlue = Color(0xFF94E1FD)          // 蓝色渐变
// 明亮模式渐变透明色（alpha 0x66）
val gradientPinkAlpha = Color(0x66FFF1FE)      // 粉色透明（明亮模式）
/**
 * Alpha 0x66 is 102/255, about 40% opacity. The RGB here differs from GradientBlue, so this is not
 * just GradientBlue made translucent.
 */
val gradientBlueAlpha = Color(0x6686DFFF)       // 蓝色透明（明亮模式）

// ========== 卡片背景色 ==========
// 导航箭头图标颜色
// 明亮模式：深灰色图标（用于白色背景）
val cardArrowIconColor = Color(80, 80, 80, 255)         // rgba(80, 80, 80, 1) - 明亮模式
// 深色模式：浅灰色图标（用于深色背景）
val cardArrowIconColorDark = Color(128, 128, 128, 255)  // rgba(128, 128, 128, 1) - 深色模式

// 统计和网络状态卡片背景色（深色）
// 明亮模式：深灰色/黑色
val myCardBackgroundDark = Color(24, 25, 27, 255)       // rgba(24, 25, 27, 1) - 用于统计和网络状态卡片（明亮模式）
// 卡片背景色（与 myCard 相同）
val cardBackground = Color(24, 25, 27, 255)        // 统计卡片（时长、流量）的背景色（明亮模式）
/**
 * The Int constructor takes each channel as 0–255 in RGBA order, unlike the packed 0xAARRGGBB
 * literals elsewhere.
 */
val myCardBackgroundLight = Color(255, 255, 255, 255)      // rgba(255, 255, 255, 1) - 用于统计和网络状态卡片（深色模式）
val cardBackgroundDark = Color(0xFF2A3A4A)         // 卡片背景色（深色模式）

// ========== 强调色 ==========
// 明亮模式（用于渐变）
val accentTeal = Color(0xFF87A8AA)              // rgba(135, 168, 170, 1)
// 深色模式（用于渐变）
val accentTealDark = Color(0xFF5D8082)          // rgba(93, 128, 130, 1)

// ========== Material Design 默认颜色 ==========
val Purple80 = Color(0xFFD0BCFF)
/**
 * In each pair, the 80 value is the lighter tone and the 40 value is the darker.
 */
val purpleGrey80 = Color(0xFFCCC2DC)
val pink80 = Color(0xFFEFB8C8)
val Purple40 = Color(0xFF6650a4)
val purpleGrey40 = Color(0xFF625b71)
val pink40 = Color(0xFF7D5260)
