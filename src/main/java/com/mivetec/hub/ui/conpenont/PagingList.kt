/*
 * Renders a lazy list with a trailing footer row that shows a loading or end-of-data indicator,
 * and, when a refresh callback is given, hosts that list inside a SmartRefreshLayout for
 * pull-to-refresh and pull-up load-more. Without onRefresh the LazyColumn is emitted directly and
 * no refresh layout exists. With it, the factory builds the layout and a ComposeView child once,
 * and the update block reapplies content, listeners and enable flags on each recomposition. The
 * caller owns isRefreshing and isLoadingMore: gestures only call onRefresh or onLoadMore, and
 * update starts or stops the layout's animations to match those flags.
 */
package com.mivetec.hub.ui.conpenont

import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mivetec.hub.log.AppLogUtils
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * Set on the ComposeView in the factory and looked up again in update, so both places must use
 * this same value.
 */
private const val PAGING_LIST_COMPOSE_TAG = "paging_list_compose_content"
private const val PAGING_LIST_LOG_TAG = "PagingListRefresh"

/**
 * With an empty list and hasMore false, only the 1dp spacer footer is shown, because the no-more
 * footer also needs at least one item.
 */
@Composable
fun <T> PagingList(
    items: List<T>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(10.dp),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    isRefreshing: Boolean = false,
    topOffset: Dp = RefreshUiDefaults.HeaderTopOffset,
    onRefresh: (() -> Unit)? = null,
    isLoadingMore: Boolean = false,
    hasMore: Boolean = true,
    loadMoreWhenContentNotFull: Boolean = false,
    onLoadMore: () -> Unit = {},
    key: ((T) -> Any)? = null,
    loadMoreContent: (@Composable () -> Unit)? = null,
    noMoreContent: (@Composable () -> Unit)? = null,
    itemContent: @Composable (T) -> Unit
) {
    // The header is a View whose padding is in pixels; for example 20.dp at density 2.0 becomes 40
    // px.
    val headerOffsetPx = with(LocalDensity.current) { topOffset.roundToPx() }
    // Reading both scroll values here subscribes this composable to scrolling, so every scroll
    // step recomposes it. That reruns update, which recomputes whether refresh is allowed, and
    // also rekeys the logging effect; a position looks like "3:120".
    val listPos = "${listState.firstVisibleItemIndex}:${listState.firstVisibleItemScrollOffset}"

    // Listeners read the latest callbacks through these states when they fire.
    val currentOnRefresh = rememberUpdatedState(onRefresh)
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)

    // Logging only; it runs again whenever any key changes, which includes each scroll step
    // through listPos.
    LaunchedEffect(items.size, hasMore, isRefreshing, isLoadingMore, listPos) {
        AppLogUtils.d(
            PAGING_LIST_LOG_TAG,
            "state update: size=${items.size} hasMore=$hasMore isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore listPos=$listPos"
        )
    }

    // Used only when the caller passes null for loadMoreContent or noMoreContent.
    val defaultLoadMoreContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            BasicText("Loading...")
        }
    }
    val defaultNoMoreContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            BasicText("No more data")
        }
    }

    // The caller's modifier goes on the LazyColumn only when there is no refresh layout; otherwise
    // it is applied to the AndroidView, and the list just fills the ComposeView.
    val listContent: @Composable () -> Unit = {
        LazyColumn(
            modifier = if (onRefresh == null) modifier else Modifier.fillMaxSize(),
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement
        ) {
            if (key == null) {
                // Without a key function, items are keyed by position, so per-item state follows
                // the index rather than the item.
                items(items.size) { index ->
                    itemContent(items[index])
                }
            } else {
                // The key function must return a distinct value for each item, because LazyColumn
                // rejects duplicate keys; a null content type puts all rows in one type.
                items(
                    count = items.size,
                    key = { index -> key(items[index]) },
                    contentType = { _ -> null }
                ) { index ->
                    itemContent(items[index])
                }
            }

            // The footer row is always added, so the list holds items.size + 1 rows. Loading takes
            // precedence over no-more, and the spacer keeps the row from being empty.
            item {
                when {
                    isLoadingMore -> (loadMoreContent ?: defaultLoadMoreContent)()
                    hasMore.not() && items.isNotEmpty() -> (noMoreContent ?: defaultNoMoreContent)()
                    else -> Spacer(modifier = Modifier.height(1.dp))
                }
            }
        }
    }

    // Returning here means no SmartRefreshLayout is created and the pull gestures are unavailable.
    if (onRefresh == null) {
        listContent()
        return
    }

    // The ComposeView created once in the factory reads the list through this state, so it renders
    // the latest items and flags rather than those captured at creation.
    val currentListContent = rememberUpdatedState(listContent)

    AndroidView(
        factory = { context ->
            SmartRefreshLayout(context).apply {
                // The factory runs only once, so these flags reflect the first composition; update
                // sets them again every time.
                setEnableLoadMore(hasMore && items.isNotEmpty() && isRefreshing.not())
                setEnableLoadMoreWhenContentNotFull(loadMoreWhenContentNotFull)
                val header = ClassicsHeader(context).apply {
                    // Only a positive offset adds top padding; zero leaves the header padding as
                    // it is.
                    if (headerOffsetPx > 0) {
                        setPadding(
                            paddingLeft,
                            paddingTop + headerOffsetPx,
                            paddingRight,
                            paddingBottom
                        )
                    }
                }
                this.setRefreshHeader(header)
                this.setRefreshFooter(ClassicsFooter(context))

                // Refresh is allowed only when the list is scrolled exactly to the top and neither
                // a refresh nor a load is already running.
                val canRefresh = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0 &&
                    isRefreshing.not() &&
                    isLoadingMore.not()
                this.setEnableRefresh(canRefresh)
                AppLogUtils.d(
                    PAGING_LIST_LOG_TAG,
                    "setEnableRefresh(factory): enable=$canRefresh listPos=${listState.firstVisibleItemIndex}:${listState.firstVisibleItemScrollOffset} isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
                )

                // These listeners capture the creation-time items and flags; update installs
                // replacements that capture current values.
                setOnRefreshListener {
                    val atTop = listState.firstVisibleItemIndex == 0 &&
                        listState.firstVisibleItemScrollOffset == 0
                    AppLogUtils.d(
                        PAGING_LIST_LOG_TAG,
                        "refresh listener(factory): canRefresh=$atTop listPos=${listState.firstVisibleItemIndex}:${listState.firstVisibleItemScrollOffset} size=${items.size} hasMore=$hasMore isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
                    )
                    if (atTop) {
                        currentOnRefresh.value?.invoke()
                    } else {
                        AppLogUtils.d(PAGING_LIST_LOG_TAG, "refresh blocked(factory): not at top, finishRefresh")
                        // A pull started away from the top is ended at once, with no delay, a
                        // success result and no-more-data left off, so the header does not stay
                        // open.
                        finishRefresh(0, true, false)
                    }
                }
                setOnLoadMoreListener {
                    val canLoadMore = isRefreshing.not() &&
                        hasMore &&
                        items.isNotEmpty() &&
                        isLoadingMore.not()
                    AppLogUtils.d(
                        PAGING_LIST_LOG_TAG,
                        "loadMore listener(factory): canLoadMore=$canLoadMore size=${items.size} hasMore=$hasMore isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
                    )
                    if (canLoadMore) {
                        // The callback is read through state, so the caller's newest lambda runs
                        // even though the listener was built earlier.
                        currentOnLoadMore.value.invoke()
                    } else {
                        AppLogUtils.d(PAGING_LIST_LOG_TAG, "loadMore blocked(factory): finishLoadMore")
                        finishLoadMore(0, true, false)
                    }
                }

                // The list fills the refresh layout, and its composition is disposed when the view
                // leaves the window.
                addView(
                    ComposeView(context).apply {
                        tag = PAGING_LIST_COMPOSE_TAG
                        setViewCompositionStrategy(
                            ViewCompositionStrategy.DisposeOnDetachedFromWindow
                        )
                        setContent {
                            currentListContent.value()
                        }
                    },
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        },
        modifier = modifier.clipToBounds(),
        update = { layout ->
            val composeView = layout.findViewWithTag<ComposeView>(PAGING_LIST_COMPOSE_TAG)
            composeView?.setContent {
                // Content is set again on every update, and it reads through state, so the hosted
                // list stays in step with this composition.
                currentListContent.value()
            }

            layout.setOnRefreshListener {
                // Reinstalled on each update so the checks see this composition's items and flags
                // instead of stale captures.
                val atTop = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
                AppLogUtils.d(
                    PAGING_LIST_LOG_TAG,
                    "refresh listener(update): canRefresh=$atTop listPos=${listState.firstVisibleItemIndex}:${listState.firstVisibleItemScrollOffset} size=${items.size} hasMore=$hasMore isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
                )
                if (atTop) {
                    currentOnRefresh.value?.invoke()
                } else {
                    AppLogUtils.d(PAGING_LIST_LOG_TAG, "refresh blocked(update): not at top, finishRefresh")
                    // Ends a pull that began away from the top without calling onRefresh.
                    layout.finishRefresh(0, true, false)
                }
            }
            layout.setOnLoadMoreListener {
                // Load-more is refused while refreshing or already loading, when nothing more
                // exists, or when the list is empty.
                val canLoadMore = isRefreshing.not() &&
                    hasMore &&
                    items.isNotEmpty() &&
                    isLoadingMore.not()
                AppLogUtils.d(
                    PAGING_LIST_LOG_TAG,
                    "loadMore listener(update): canLoadMore=$canLoadMore size=${items.size} hasMore=$hasMore isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
                )
                if (canLoadMore) {
                    currentOnLoadMore.value.invoke()
                } else {
                    AppLogUtils.d(PAGING_LIST_LOG_TAG, "loadMore blocked(update): finishLoadMore")
                    // Closes the footer immediately when load-more is not allowed, with
                    // no-more-data left off.
                    layout.finishLoadMore(0, true, false)
                }
            }

            layout.resetNoMoreData()
            AppLogUtils.d(
                PAGING_LIST_LOG_TAG,
                "reset noMoreData(update): size=${items.size} hasMore=$hasMore isLoadingMore=$isLoadingMore"
            )
            if (isRefreshing) {
                // The animation-only call shows the header for a refresh started by the caller,
                // and the check avoids restarting one that is already showing.
                if (layout.isRefreshing.not()) {
                    AppLogUtils.d(PAGING_LIST_LOG_TAG, "autoRefresh(update)")
                    layout.autoRefreshAnimationOnly()
                }
            } else if (layout.isRefreshing) {
                AppLogUtils.d(PAGING_LIST_LOG_TAG, "finishRefresh(update)")
                // Called once the caller clears isRefreshing, so the layout's header closes when
                // the caller's data has arrived.
                layout.finishRefresh()
            }

            layout.setEnableLoadMore(hasMore && items.isNotEmpty() && isRefreshing.not())
            AppLogUtils.d(
                PAGING_LIST_LOG_TAG,
                "setEnableLoadMore(update): enable=${hasMore && items.isNotEmpty() && isRefreshing.not()}"
            )
            val canRefresh = listState.firstVisibleItemIndex == 0 &&
                listState.firstVisibleItemScrollOffset == 0 &&
                isRefreshing.not() &&
                isLoadingMore.not()
            layout.setEnableRefresh(canRefresh)
            AppLogUtils.d(
                PAGING_LIST_LOG_TAG,
                "setEnableRefresh(update): enable=$canRefresh listPos=${listState.firstVisibleItemIndex}:${listState.firstVisibleItemScrollOffset} isRefreshing=$isRefreshing isLoadingMore=$isLoadingMore"
            )
            if (isLoadingMore) {
                // Mirrors the refresh handling: the footer animation is shown for a load the
                // caller started, and only if the layout is not already loading.
                if (layout.isLoading.not()) {
                    AppLogUtils.d(PAGING_LIST_LOG_TAG, "autoLoadMore(update)")
                    layout.autoLoadMoreAnimationOnly()
                }
            } else if (layout.isLoading) {
                AppLogUtils.d(PAGING_LIST_LOG_TAG, "finishLoadMore(update)")
                // Closes the footer once the caller clears isLoadingMore.
                layout.finishLoadMore()
            }
        }
    )
}
