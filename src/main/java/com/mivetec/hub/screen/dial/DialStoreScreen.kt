/*
 * Shows a paged two-column grid of dial entries from DialStoreViewModel, marks the entry whose id
 * matches currentId, and walks the chosen entry through setting on the connected device. Tapping a
 * logo calls setPending, which moves setDialState and showBottomSheet. The bottom sheet then shows
 * one of three things based on setDialState: Pending shows a confirm button that calls
 * downloadAndSetDial, while Downloading and Transmitting show a progress bar. When setDialState
 * holds a result, ResultDialog appears and its dismissal goes back through tryHideSheet.
 * Pull-to-refresh awaits viewModel.refresh before refreshing the paging items, and a
 * LeDisconnected connection state pops this screen off the back stack.
 */
package com.mivetec.hub.screen.dial

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import coil3.compose.AsyncImage
import com.ixreno.core.LeManager
import com.mivetec.core.model.LeDisconnected
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.ui.conpenont.AppActionDialog
import com.mivetec.hub.ui.conpenont.BoxWithBackground
import com.mivetec.hub.ui.conpenont.PagingDebug
import com.mivetec.hub.ui.conpenont.PagingList
import com.mivetec.hub.ui.theme.ExtendedTheme
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DialStoreScreen(navController: NavController) {
    // This scope is used only by onRefresh, so the suspending view-model refresh can finish before
    // the paging refresh starts.
    val scope = rememberCoroutineScope()
    val viewModel: DialStoreViewModel = viewModel()
    // Reading items[index] returns null for slots that have not loaded yet, and the read also
    // tells the pager which index was accessed, which is what pulls in further pages.
    val items = viewModel.items.collectAsLazyPagingItems()
    val state = rememberLazyListState()
    val connectionState by LeManager.connectionFlow.collectAsStateWithLifecycle()

    // This id is compared without regard to case against each dial's dialId to place the selected
    // mark.
    val currentId by viewModel.currentId.collectAsStateWithLifecycle()
    
    val setDialState by viewModel.setDialState.collectAsState()
    val showBottomSheet by viewModel.showBottomSheet.collectAsState()
    
    // 在升级过程中禁用返回键和手势
    val isUpdating = setDialState.isUpdating
    // The empty lambda consumes back events while isUpdating is true; when it is false the handler
    // is disabled and back navigates normally.
    BackHandler(isUpdating) {}

    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs each time the screen enters composition, not on
        // recomposition. The pull-to-refresh path passes waitForSettle = true instead.
        viewModel.refresh(waitForSettle = false)
    }

    // 断开连接后返回上一页
    LaunchedEffect(connectionState) {
        // The effect restarts on every connection state change, so a disconnect that has already
        // happened when the screen opens pops it at once.
        if (connectionState is LeDisconnected) {
            navController.popBackStack()
        }
    }
    
    // 显示结果对话框
    if (setDialState.hasResult()) {
        // Only SetDialState.Success counts as success here; any other state for which hasResult()
        // is true is shown as a failure.
        ResultDialog(
            result = setDialState is SetDialState.Success,
            onDismiss = { viewModel.tryHideSheet() }
        )
    }

    // Rows are built from indices alone, so no item is read and no load is triggered here. For
    // example, itemCount 5 gives rows [0,1], [2,3], [4] with keys "0|1", "2|3", "4"; once item 5
    // arrives the last key becomes "4|5".
    val rowItems = (0 until items.itemCount)
        .toList()
        .chunked(2)
        .map { chunk ->
            DialStoreGridRow(
                rowKey = chunk.joinToString("|"),
                indices = chunk
            )
        }

    // The spinner flag is true for Loading and also for Error, so a failed append still shows as
    // more to load; it is false only for NotLoading with the end of pagination reached.
    val append = items.loadState.append
    // appendLoading feeds isLoadingMore, while showLoadingMoreSpinner feeds hasMore; the two are
    // passed to the list separately.
    val appendLoading = append is LoadState.Loading
    val refreshLoading = items.loadState.refresh is LoadState.Loading
    // 当 append 为 NotLoading 且未达到最后一页时，仍然显示 Loading 样式
    val showLoadingMoreSpinner = when (append) {
        is LoadState.NotLoading -> {
            // 如果未达到最后一页，仍然显示 Loading 样式
            !append.endOfPaginationReached
        }
        is LoadState.Loading -> true
        is LoadState.Error -> true
    }

    // The snapshot is logged each time itemCount changes; itemSnapshotList only reads what has
    // loaded and does not trigger paging.
    LaunchedEffect(items.itemCount) {
        PagingDebug.logUiSnapshot(
            tag = "DialStoreScreen",
            items = items.itemSnapshotList.items,
            idSelector = { it.dialId }
        )
    }
    // Logs every change of the combined load state, including prepend, together with the current
    // item count.
    LaunchedEffect(items.loadState) {
        PagingDebug.logPaging3LoadState(
            tag = "DialStoreScreen",
            refreshState = items.loadState.refresh,
            appendState = items.loadState.append,
            prependState = items.loadState.prepend,
            itemCount = items.itemCount
        )
    }

    // Children are drawn in order, so the scrim and the sheet declared later sit on top of the app
    // bar and the list.
    BoxWithBackground {
        CenterAlignedTopAppBar(
            title = {},
            navigationIcon = {
                BackButtonLight(
                    navController,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        // The top content padding equals the app bar height, so the first row starts below the
        // transparent bar rather than under it.
        PagingList(
            items = rowItems,
            modifier = Modifier
                .fillMaxSize(),
            listState = state,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(
                start = 20.dp,
                top = TopAppBarDefaults.TopAppBarExpandedHeight,
                end = 20.dp,
                bottom = 20.dp
            ),
            isRefreshing = refreshLoading,
            topOffset = TopAppBarDefaults.TopAppBarExpandedHeight + 32.dp,
            onRefresh = {
                scope.launch {
                    // refresh suspends, so items.refresh() runs only after it returns.
                    viewModel.refresh(waitForSettle = true)
                    items.refresh()
                }
            },
            isLoadingMore = appendLoading,
            hasMore = showLoadingMoreSpinner,
            loadMoreWhenContentNotFull = false,
            onLoadMore = {
                val lastIndex = items.itemCount - 1
                if (lastIndex >= 0) {
                    // 访问最后一项以触发分页加载
                    items[lastIndex]
                    // With an empty list nothing is read or logged; the first page comes from the
                    // refresh path, not from onLoadMore.
                    AppLogUtils.d(
                        "DialStoreScreen",
                        "onLoadMore trigger index=$lastIndex itemCount=${items.itemCount}"
                    )
                }
            },
                key = { it.rowKey }
        ) { chunkRow ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // key(index) ties each cell's remembered values, such as the click lambda, to its
                // index, so they survive when rows are regrouped after an append.
                chunkRow.indices.forEach { index ->
                key(index) {
                // A null dial (placeholder) renders with no logo, the fallback name, and a click
                // that does nothing.
                val dial = items[index]
                Column(
                    modifier = Modifier
                        .weight(1f), // 平分剩余空间
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.86f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The click lambda is remembered with dial and viewModel as keys, so it is
                        // rebuilt only when either changes. clickable comes before padding, so the
                        // 12dp side padding is part of the tap area.
                        AsyncImage(
                            model = dial?.logo,
                            contentDescription = "",
                            modifier = Modifier
                                .align(Alignment.Center)
                                .clickable(onClick = remember(
                                    dial,
                                    viewModel
                                ) {
                                    {
                                        if (dial != null) {
                                            viewModel.setPending(dial)
                                        }
                                    }
                                })
                                .padding(horizontal = 12.dp)
                                .fillMaxWidth()
                                .aspectRatio(1.86f)
                                .clip(RoundedCornerShape(12)),
                            contentScale = ContentScale.Crop
                        )
                        // The mark is drawn in the TopEnd corner of the 1.86 aspect box that also
                        // holds the logo.
                        if (currentId.equals(dial?.dialId, ignoreCase = true)) {
                            Icon(
                                painter = painterResource(R.drawable.con_icon_selected),
                                contentDescription = null,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(24.dp),
                                tint = Color.Unspecified
                            )
                        }
                    }

                        // The fallback string is used when dial is null or its name is null.
                        Text(
                                text = dial?.name ?: stringResource(R.string.dial_unknown_name),
                                color = MaterialTheme.colorScheme.onBackground,
                                fontSize = MaterialTheme.typography.bodyMedium.fontSize
                        )
                    }
                }
                }
                // This pads a short last row. For example, a row with one index gets one weighted
                // Spacer, so the single cell keeps half the width instead of stretching; a full
                // row gets none.
                repeat(2 - chunkRow.indices.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }

        // The colors are read in composition before the scrim is built; they feed the radial
        // gradient behind the sheet.
        val gradientBlueAlpha = ExtendedTheme.colors.gradientBlueAlpha
        val gradientPinkAlpha = ExtendedTheme.colors.gradientPinkAlpha
        // 背景遮罩，点击后尝试关闭底部弹窗
        if (showBottomSheet) {
            // Because this full-screen Box is drawn over the list, it takes all taps outside the
            // sheet. It routes them to tryHideSheet, which decides whether the sheet actually
            // closes.
            Box(
                modifier = Modifier
                    .clickable { viewModel.tryHideSheet() }
                    .background(Brush.radialGradient(listOf(gradientBlueAlpha, gradientPinkAlpha)))
                    .fillMaxSize()
            )
        }
        
        // 使用 showBottomSheet 来控制显示
        AnimatedVisibility(
            visible = showBottomSheet,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 8.dp)
                .fillMaxWidth(0.9f)
                .defaultMinSize(minHeight = 260.dp),
            enter = slideIn { IntOffset(0, it.height) },
            exit = slideOut { IntOffset(0, it.height) }
        ) {
            // This context is captured here for the confirm button's downloadAndSetDial call.
            val context = LocalContext.current


            Surface(
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 根据不同状态显示不同内容
                        when (setDialState) {
                            is SetDialState.Pending -> {
                                // The explicit cast is needed because setDialState is a delegated
                                // property, which Kotlin cannot smart-cast after the is check.
                                val pendingStates = setDialState as SetDialState.Pending
                                SetDialPreview(pendingStates.data)
                                // The button hands over the same DialData shown in the preview;
                                // all later state changes come from the view model.
                                Button(
                                    onClick = { viewModel.downloadAndSetDial(context, pendingStates.data) },
                                    modifier = Modifier.size(208.dp, 54.dp)
                                ) {
                                    Text(stringResource(R.string.confirm_set_dial))
                                }
                            }
                            is SetDialState.Downloading -> {
                                val downloadingState = setDialState as SetDialState.Downloading
                                SetDialPreview(downloadingState.data)
                                // Progress goes straight through to ProgressButton, whose fill
                                // uses it as a width fraction, so 0.4 fills 40% of the bar.
                                ProgressButton(downloadingState.progress, stringResource(R.string.ai_downloading))
                            }
                            is SetDialState.Transmitting -> {
                                val transmittingState = setDialState as SetDialState.Transmitting
                                SetDialPreview(transmittingState.data)
                                ProgressButton(transmittingState.progress, stringResource(R.string.ai_transferring))
                            }
                            else -> {
                                // Success/Failed 状态由 ResultDialog 显示
                            }
                        }
                    }
                    
                    // 关闭按钮（在升级过程中隐藏）
                    if (!setDialState.isUpdating) {
                        // Because this button is gone during an update, the sheet can then be left
                        // only when setDialState changes.
                        IconButton(
                            onClick = viewModel::tryHideSheet,
                            modifier = Modifier.align(Alignment.TopEnd)
                        ) {
                            Icon(painterResource(R.drawable.ic_close), contentDescription = null, tint = Color.White)
                        }
                    }
                }
            }

        }
    }

}

/**
 * SetDialPreview has no layout of its own, so its texts, image and spacers go into the caller's
 * Column and are centered by it.
 */
@Composable
fun SetDialPreview(item: DialData){

    Text(
        text = item.name, // 主内容文本
        fontSize = 16.sp // 内容字体大小
    )
    Spacer(modifier = Modifier.height(4.dp))
    // The logo is cropped into a fixed 144 by 77dp frame; load errors are only logged and leave
    // the frame empty.
    AsyncImage(
        model = item.logo,
        contentDescription = "",
        modifier = Modifier
            .size(width = 144.dp, height = 77.dp)
            .clip(RoundedCornerShape(12)),
        contentScale = ContentScale.Crop,
        onError = {
            AppLogUtils.e("TAG", "StackedCards: $it")
        }
    )

    Spacer(modifier = Modifier.height(16.dp))
    // The two strings are joined with a space and wrapped within 210dp.
    Text(
        text = stringResource(R.string.ai_dial_trans_time) + " " + stringResource(R.string.ai_dial_trans_warning),
        modifier = Modifier.width(210.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = MaterialTheme.typography.bodyLarge.fontSize
    )
    Spacer(modifier = Modifier.height(24.dp))

}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgressButton(progress: Float, text: String) {
    // 按钮进度条（直接显示实际进度，不做动画）
    // material3 1.5 takes custom thumb/track only with a SliderState.
    val progressState = remember { SliderState() }
    // Setting value on every recomposition keeps the bar in step with the caller. SliderState
    // coerces it into its default 0..1 range, so out-of-range progress is clamped.
    progressState.value = progress
    // The empty thumb leaves only the custom track, so the slider acts as a read-only progress
    // bar.
    Slider(
        state = progressState,
        onValueChange = {},
        modifier = Modifier.size(width = 208.dp, height = 54.dp),
        thumb = {},
        track = { sliderState ->
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .fillMaxSize()
            ) {
                // The fill width is the state value as a fraction of the track. For example, 0.25
                // of the 208dp bar gives 52dp, anchored at the start.
                Surface(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .fillMaxWidth(sliderState.value),
                    color = MaterialTheme.colorScheme.primary
                ) {}
                // The label is declared after the fill, so it is drawn on top of it at any
                // progress.
                Text(
                    text = text,
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontWeight = FontWeight.W500
                )
            }
        }
    )
}

/**
 * The icon and the title are both chosen by result, and cancel, confirm and dismiss requests all
 * call the same onDismiss.
 */
@Composable
fun ResultDialog(
    result: Boolean,
    onDismiss: () -> Unit
) {
    // visible is always true, so visibility is decided by the caller. With no cancel button and
    // outside taps ignored, the OK button is the only way to dismiss it.
    AppActionDialog(
        visible = true,
        topContent = {
            Image(
                painter = painterResource( if (result) R.drawable.popup_icon_sucess else R.drawable.popup_icon_fail),
                contentDescription = null,
                modifier = Modifier.size(74.dp)
            )
        },
        title = if (result) stringResource(R.string.ai_set_success) else stringResource(
            R.string.ai_set_failed
        ),
        message = "",
        confirmText = stringResource(R.string.ok),
        showCancel = false,
        dismissOnClickOutside = false,
        onDismissRequest = onDismiss,
        onCancelClick = onDismiss,
        onConfirmClick = onDismiss
    )
}
