/*
 * Fills the whole screen with a uniform background, black in dark theme and light grey otherwise,
 * and places the caller's content in a Column inside it. The Column can be padded for the status
 * bar and navigation bar and made vertically scrollable. The current route from the NavController
 * decides whether navigation bar padding is skipped. After each recomposition it logs the status
 * bar height read from the platform resource next to the one from Compose insets.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.navigation.NavController
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.ui.theme.ExtendedTheme

/**
 * 通过深色模式控制背景渐变色
 *
 * [applyStatusBarsPadding]：在页面根部使用 [statusBarsPadding] 下移到安全区。
 */
@Composable
fun ColumnBackgroundDark(
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    bottomBarShow: Boolean = false,
    navActive: String = "",
    applyStatusBarsPadding: Boolean = true,
    /** 为 false 时不在根 Column 上叠加 navigationBarsPadding */
    applyNavigationBarsPadding: Boolean = true,
    /**
     * 为 false 时根 Column 不再 [verticalScroll]
     */
    enableOuterScroll: Boolean = true,
    /** 用作外层 [verticalScroll] 的 ScrollState，为 null 时内部创建 */
    outerScrollState: ScrollState? = null,
    navController: NavController,
    content: @Composable ColumnScope.() -> Unit
) {
    // Density is used below to turn the measured maxWidth and maxHeight into pixels for the
    // gradient offsets.
    val density = LocalDensity.current
    val context = LocalContext.current
    val isDark = ExtendedTheme.isDarkTheme()
    // The route is null when there is no back stack entry; then it matches nothing in the set
    // below, so navigation bar padding still applies.
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    // This holds a resource id rather than a size; getIdentifier returns 0 when the resource is
    // not found, which leads to the 0f branch.
    val resStatusBarPx = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    val resolvedResStatusBarDp = if (resStatusBarPx > 0) {
        // Dividing pixels by density gives dp, e.g. 72 px at density 3.0 gives 24 dp.
        context.resources.getDimensionPixelSize(resStatusBarPx) / context.resources.displayMetrics.density
    } else {
        0f
    }
    // Compose's own top inset, logged next to the resource value so the two can be compared.
    val composeTopInsetDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Keyed on every value the message prints, so the lambda is rebuilt only when one of them
    // changes.
    val logCb = remember(
        currentRoute,
        isDark,
        applyStatusBarsPadding,
        composeTopInsetDp,
        resolvedResStatusBarDp
    ) {
        { ->
            AppLogUtils.d(
                "ColumnBgDark",
                "route=$currentRoute dark=$isDark applyStatusBarsPadding=$applyStatusBarsPadding composeStatusBarTop=$composeTopInsetDp resStatusBarDp=$resolvedResStatusBarDp"
            )
        }
    }
    // SideEffect runs after every successful recomposition, so the line is logged again even when
    // the values are unchanged.
    SideEffect(logCb)

    // 存在底部导航的路由上，根 Column 不叠加 navigationBarsPadding
    val parent = setOf(
        "HOME",
        "DASHBOARD",
        "THEME_MAIN",
        "SCREEN_OFF_TIME",
        "USER_CENTER",
    )
    // Only an exact string match counts; any other route, or null, does not.
    val hasBottomBarNav = parent.contains(currentRoute)

    BoxWithConstraints(
        Modifier
            .graphicsLayer()
            .fillMaxSize()
    ) {
        // 渐变宽度（将 Dp 转为 Px）
        val gradientWidthPx = with(density) { maxWidth.toPx() }
        // Both brushes run from (2 × width, 0) to (0, height), but all stops in each brush share
        // one colour, so the fill is flat.
        val gradientHeightPx = with(density) {maxHeight.toPx()}
        // 深色：纯黑
        val darkBrush = Brush.linearGradient(
            0.0f to Color(0xFF000000),
            0.6f to Color(0xFF000000),
            1.0f to Color(0xFF000000),
            start = Offset(gradientWidthPx*2, 0f),
            end = Offset(0f, gradientHeightPx)
        )

        // 浅色：浅灰纯背景（F2F2F2）
        val lightBrush = Brush.linearGradient(
            0.0f to Color(0xFFF2F2F2),
            1.0f to Color(0xFFF2F2F2),
            start = Offset(gradientWidthPx*2, 0f),
            end = Offset(0f, gradientHeightPx)
        )

        // The background is on the outer Box, which has no inset padding, so it also shows behind
        // the system bar areas.
        val columnModifier = Modifier
            .fillMaxSize()
            .background(if (isDark) darkBrush else lightBrush) // 按主题切换背景

        Box(
            columnModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Insets are applied before the scroll modifier, so the scrollable area sits inside
            // the padded region.
            val baseModifier = Modifier
                .fillMaxSize()
                .then(if (applyStatusBarsPadding) Modifier.statusBarsPadding() else Modifier)
                .then(
                    if (!hasBottomBarNav && applyNavigationBarsPadding) {
                        Modifier.navigationBarsPadding()
                    } else {
                        Modifier
                    }
                )
            val scrollModifier = if (enableOuterScroll) {
                // A caller-supplied state lets the caller read or set the scroll position;
                // otherwise one is remembered here.
                val scrollState = outerScrollState ?: rememberScrollState()
                Modifier.verticalScroll(scrollState)
            } else {
                Modifier
            }
            // With outer scroll on, the Column is measured with unbounded height, so children
            // cannot fill a bounded maximum height.
            Column(
                modifier = baseModifier.then(scrollModifier),
                verticalArrangement = verticalArrangement,
                horizontalAlignment = horizontalAlignment,
            ) {
                content()
            }
        }
    }
}
