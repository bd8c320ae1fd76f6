/*
 * Shows Compose content inside a SmartRefreshLayout created through AndroidView, so the View
 * library handles the pull gesture while a nested ComposeView draws the content. A pull fires the
 * refresh listener, which runs onRefreshing in the given scope and holds isReallyRefreshing true
 * while it runs. Because update reads that flag, a change to it reruns update, which starts or
 * finishes the layout's refresh animation to match.
 */
package com.mivetec.hub.screen.dial

import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mivetec.hub.ui.conpenont.RefreshUiDefaults
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 下拉刷新（[SmartRefreshLayout]），内容用 Compose 绘制，真实内容为子 View 的 `ComposeView`。
 */
private const val LE_REFRESH_COMPOSE_TAG = "le_pull_to_refresh_content"

@Composable
fun LePullToRefreshBox(
    modifier: Modifier = Modifier,
    scope: CoroutineScope = rememberCoroutineScope(),
    topOffset: Dp = RefreshUiDefaults.HeaderTopOffset,
    onRefreshing: suspend () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Shared by the listener and update: it blocks overlapping refresh jobs and tells update
    // whether the header should be showing.
    val isReallyRefreshing = remember { mutableStateOf(false) }
    // The factory lambdas are built once, so they read content and onRefreshing through these
    // holders to always get the newest values.
    val contentState = rememberUpdatedState(content)
    val onRefreshingState = rememberUpdatedState(onRefreshing)

    val density = LocalDensity.current
    // The factory runs only once, so a later topOffset change does not reach the header.
    val topOffsetPx = with(density) { topOffset.roundToPx() }

    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { ctx ->
            SmartRefreshLayout(ctx).apply {
                setEnableLoadMore(false)
                val header = ClassicsHeader(ctx)
                // Only a positive offset is added; for example 16dp at density 2 adds 32px to the
                // header's existing top padding.
                if (topOffsetPx > 0) {
                    header.setPadding(
                        header.paddingLeft,
                        header.paddingTop + topOffsetPx,
                        header.paddingRight,
                        header.paddingBottom
                    )
                }
                setRefreshHeader(header)
                setOnRefreshListener {
                    // A pull made while a job is still running is ignored.
                    if (isReallyRefreshing.value) {
                        return@setOnRefreshListener
                    }
                    scope.launch {
                        isReallyRefreshing.value = true
                        try {
                            onRefreshingState.value()
                        } finally {
                            isReallyRefreshing.value = false
                        }
                    }
                }
                val composeHost = ComposeView(ctx).apply {
                    // The tag lets update find this host again among the layout's children.
                    tag = LE_REFRESH_COMPOSE_TAG
                    // The composition is disposed when the host is detached from its window.
                    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
                    setContent {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            contentState.value(this)
                        }
                    }
                }
                addView(
                    composeHost,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        },
        update = { srl ->
            val host = srl.findViewWithTag<ComposeView>(LE_REFRESH_COMPOSE_TAG)
            host?.setContent {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    contentState.value(this)
                }
            }
            if (isReallyRefreshing.value) {
                // autoRefresh starts the header for a refresh the layout is not showing yet, and
                // finishRefresh stops it once the job ends.
                if (!srl.isRefreshing) {
                    srl.autoRefresh()
                }
            } else {
                if (srl.isRefreshing) {
                    srl.finishRefresh()
                }
            }
        },
    )
}
