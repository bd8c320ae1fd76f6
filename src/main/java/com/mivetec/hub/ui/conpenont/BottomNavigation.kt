/*
 * Draws a two-item bottom bar and, on a tap, switches between a home route and the "USER_CENTER"
 * route. navActive decides which item is highlighted, and a tap on the item that is already active
 * does nothing. The home tap reads the stored device info when the tap happens and picks
 * "DASHBOARD" or "HOME" from it. Both taps pop back to the graph's start destination, saving and
 * restoring back-stack state, so switching tabs keeps each tab's history.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.utils.SharedPreferencesUtils

/**
 * 底部导航组件
 * 包含首页和我的两个导航按钮
 */
@Composable
fun BottomNavigation(
    navController: NavController,
    navActive: String = "home", // 传递导航状态：home 或 my
    isDarkTheme: Boolean? = null // 可选参数，如果不提供则自动检测
) {
    // An explicit isDarkTheme wins, and only a null argument falls back to the theme's own
    // detection.
    val currentIsDarkTheme = isDarkTheme ?: ExtendedTheme.isDarkTheme()
    // Captured here because the home click handler needs a Context to read SharedPreferences
    // later, outside composition.
    val context = LocalContext.current
    // 使用主题的 primary 颜色作为选中状态的颜色
    val primary = MaterialTheme.colorScheme.primary
    // 未选中状态使用灰色 #6E7A87
    val inactiveColor = Color(0x6E, 0x7A, 0x87)
    // 底部导航栏背景：浅色模式使用白色，深色模式使用 myCardBackground
    val bottomNavBackground = if (currentIsDarkTheme) {
        // Only dark mode reads the extended color set, and light mode always uses plain white.
        LocalExtendedColors.current.myCardBackground
    } else {
        Color.White
    }
    
    // The bar's own insets are zeroed and navigationBarsPadding is applied through the modifier
    // instead, so the system navigation bar inset is padded once rather than twice; the background
    // modifier also fills the padded area.
    BottomAppBar(
        modifier = Modifier
            .fillMaxWidth()
            .background(bottomNavBackground)
            .navigationBarsPadding(),
        containerColor = bottomNavBackground,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets(0, 0, 0, 0) // 禁用 BottomAppBar 内部的 windowInsets
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 首页按钮
            val homeInteractionSource = remember { MutableInteractionSource() }
            // The lambda is rebuilt whenever navActive, context or navController changes, so it
            // never acts on a stale active tab or controller.
            val onHomeClick = remember(navActive, context, navController) {
                {
                    if (navActive != "home") {
                        // Read on each tap rather than at composition, so a connection saved after
                        // the bar was drawn is still seen. A null deviceInfo or a null or empty
                        // address gives "HOME", and any non-empty address gives "DASHBOARD".
                        val deviceInfo = SharedPreferencesUtils.getDeviceInfo(context)
                        // 如果 DeviceInfo 中的地址非空，跳转到 DASHBOARD（已连接状态）
                        // 否则跳转到 HOME（未连接状态）
                        val homeRoute = if (deviceInfo?.address.isNullOrEmpty()) {
                            "HOME"
                        } else {
                            "DASHBOARD"
                        }
                        // Popping to the start destination with saveState keeps the stack from
                        // growing with every tab switch. launchSingleTop avoids a second copy of
                        // the target on top, and restoreState brings back that route's saved
                        // stack.
                        navController.navigate(homeRoute) {
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                }
            }
            // indication = null removes the ripple, and the remembered interaction source keeps
            // the same press state across recompositions.
            Column(
                modifier = Modifier
                    .padding(top = 4.dp)  // 顶部留出 4dp 间距
                    .clickable(
                        interactionSource = homeInteractionSource,
                        indication = null,
                        onClick = onHomeClick
                    ),
                verticalArrangement = Arrangement.Top,  // 使用 Top 对齐
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon and the label both compare navActive with "home". Any value other than
                // "home" or "my" leaves both items grey, and both taps then navigate.
                Icon(
                    painter = if (navActive == "home") painterResource(R.drawable.ic_home_fill) else painterResource(R.drawable.ic_home),
                    contentDescription = stringResource(R.string.nav_home),
                    modifier = Modifier.size(24.dp),
                    tint = if (navActive == "home") primary else inactiveColor
                )
                Text(
                    text = stringResource(R.string.nav_home),
                    modifier = Modifier.padding(top = 1.dp),  // 文字上方留 1dp 间距
                    color = if (navActive == "home") primary else inactiveColor,
                    fontSize = 12.sp
                )
            }
            
            // 我的按钮
            val myInteractionSource = remember { MutableInteractionSource() }
            // Context is not a key here because this handler never reads it.
            val onMyClick = remember(navActive, navController) {
                {
                    if (navActive != "my") {
                        // This route is fixed and does not depend on device info, unlike the home
                        // tap.
                        navController.navigate("USER_CENTER") {
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                }
            }
            // Same layout and ripple-free click as the home item, so the two items line up under
            // SpaceAround.
            Column(
                modifier = Modifier
                    .padding(top = 4.dp)  // 顶部留出 4dp 间距
                    .clickable(
                        interactionSource = myInteractionSource,
                        indication = null,
                        onClick = onMyClick
                    ),
                verticalArrangement = Arrangement.Top,  // 使用 Top 对齐
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Uses the filled drawable and the primary tint only when navActive is exactly
                // "my".
                Icon(
                    painter = if (navActive == "my") painterResource(R.drawable.ic_my_fill) else painterResource(R.drawable.ic_my),
                    contentDescription = stringResource(R.string.nav_my),
                    modifier = Modifier.size(24.dp),
                    tint = if (navActive == "my") primary else inactiveColor
                )
                Text(
                    text = stringResource(R.string.nav_my),
                    modifier = Modifier.padding(top = 1.dp),  // 文字上方留 1dp 间距
                    color = if (navActive == "my") primary else inactiveColor,
                    fontSize = 12.sp
                )
            }
        }
    }
}
