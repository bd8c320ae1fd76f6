/*
 * Shows a date as three side-by-side scrolling wheels for year, month and day, each snapping a row
 * to its vertical centre. ScrollableDatePicker holds year, month and day as state seeded from
 * selectedDate. It clamps the day to the month's length and hands each wheel a list of formatted
 * labels plus a starting index. WheelColumn watches which row sits nearest the viewport centre and
 * reports it back through a callback. The picker then rebuilds a LocalDate and passes it to
 * onDateChange. A set of flags keeps a wheel from scrolling itself again in response to a
 * selection it just reported.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.collectLatest

@Composable
fun ScrollableDatePicker(
    selectedDate: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    yearRange: IntRange = 1970..2030,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 44.dp,
    viewportHeight: Dp = 220.dp
) {
    val density = LocalDensity.current
    val itemHeightPx = with(density) { itemHeight.roundToPx() }
    val viewportHeightPx = with(density) { viewportHeight.roundToPx() }
    // The row count is forced odd so one row sits exactly in the middle with equal rows above and
    // below. For example, 200px / 44px gives 4, which becomes 3, so the viewport shrinks to 132px.
    val visibleCount = (viewportHeightPx / itemHeightPx).coerceAtLeast(3)
    val finalVisibleCount = if (visibleCount % 2 == 0) visibleCount - 1 else visibleCount
    val finalViewportPx = finalVisibleCount * itemHeightPx
    val finalViewportHeight = with(density) { finalViewportPx.toDp() }

    // year、month、day变量
    var year by remember(selectedDate) { mutableIntStateOf(selectedDate.year) }
    // Like year, these are keyed on selectedDate, so a new date from the caller resets all three
    // wheels' values.
    var month by remember(selectedDate) { mutableIntStateOf(selectedDate.monthValue) }
    var day by remember(selectedDate) { mutableIntStateOf(selectedDate.dayOfMonth) }

    // Recomputed only when year or month change; for example, February 2024 gives 29 and February
    // 2023 gives 28.
    val maxDay = remember(year, month) { YearMonth.of(year, month).lengthOfMonth() }
    // Handles a day that no longer fits, such as 31 after switching to a 30-day month. The day is
    // lowered to the last valid day and the corrected date is reported.
    if (day > maxDay) {
        day = maxDay
        onDateChange(LocalDate.of(year, month, day))
    }

    val years = remember(yearRange) { yearRange.toList() }
    val months = remember { (1..12).toList() }
    // The day list grows and shrinks with the month length, so the day wheel gets a new item count
    // whenever maxDay changes.
    val days = remember(maxDay) { (1..maxDay).toList() }

    // Calculate initial indices
    val currentYearIndex = years.indexOf(year).coerceAtLeast(0)
    // indexOf returns -1 for a value not in its list, such as a year outside yearRange. Coercing
    // that to 0 points the wheel at its first entry.
    val currentMonthIndex = months.indexOf(month).coerceAtLeast(0)
    val currentDayIndex = days.indexOf(day).coerceAtLeast(0)
    
    AppLogUtils.d("DATYYYYYYYYs","$year-$currentMonthIndex-$currentYearIndex")
    Row(
        modifier = modifier
            .height(finalViewportHeight),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Changing the year can shorten February. For example, 2024-02-29 moved to 2023 clamps the
        // day to 28 before the date is built.
        WheelColumn(
            items = years.map { stringResource(R.string.date_year_format, it) },
            selectedIndex = currentYearIndex,  // Use calculated index
            onSelectedIndexChange = { i ->
                years.getOrNull(i)?.let {
                    year = it
                    day = day.coerceIn(1, YearMonth.of(year, month).lengthOfMonth())
                    onDateChange(LocalDate.of(year, month, day))
                    AppLogUtils.d("DATYYYYYYYY","$year-$i-${currentYearIndex}")
                }
            },
            itemHeight = itemHeight,
            viewportHeight = finalViewportHeight,
            itemHeightPx = itemHeightPx,
            viewportHeightPx = finalViewportPx,
            modifier = Modifier.weight(1f),
        )

        // Month changes clamp the day the same way; for example, 31 March moved to April becomes
        // 30 April.
        WheelColumn(
            items = months.map { stringResource(R.string.date_month_format, it) },
            selectedIndex = currentMonthIndex,  // Use calculated index
            onSelectedIndexChange = { i ->
                months.getOrNull(i)?.let {
                    month = it
                    day = day.coerceIn(1, YearMonth.of(year, month).lengthOfMonth())
                    onDateChange(LocalDate.of(year, month, day))
                }
            },
            itemHeight = itemHeight,
            viewportHeight = finalViewportHeight,
            itemHeightPx = itemHeightPx,
            viewportHeightPx = finalViewportPx,
            modifier = Modifier.weight(1f),
        )

        // Days come from the already-clamped list, so LocalDate.of here gets a day valid for the
        // current year and month.
        WheelColumn(
            items = days.map { stringResource(R.string.date_day_format, it) },
            selectedIndex = currentDayIndex,  // Use calculated index
            onSelectedIndexChange = { i ->
                days.getOrNull(i)?.let {
                    day = it
                    onDateChange(LocalDate.of(year, month, day))
                }
            },
            itemHeight = itemHeight,
            viewportHeight = finalViewportHeight,
            itemHeightPx = itemHeightPx,
            viewportHeightPx = finalViewportPx,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A single wheel that reports the index of the row nearest its centre. It scrolls to selectedIndex
 * when that changes from outside and the user is not dragging.
 */
@Composable
private fun WheelColumn(
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    itemHeight: Dp,
    viewportHeight: Dp,
    itemHeightPx: Int,
    viewportHeightPx: Int,
    modifier: Modifier = Modifier
) {
    // When items is empty, the upper bound is coerced to 0 so coerceIn keeps a valid range.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    )
    // The list's content padding already centres the first visible item, so no extra offset is needed.
    val topPaddingPx = 0
    // Mirrors whether a non-programmatic scroll is running, so outside index changes are ignored
    // mid-drag.
    var isUserScrolling by remember { mutableStateOf(false) }
    // Set just before this wheel reports a selection, so the selectedIndex that comes back from
    // the parent is not scrolled to again.
    var skipAutoScroll by remember { mutableStateOf(false) }
    // The row currently drawn as selected; it follows the scroll position rather than
    // selectedIndex.
    var centerIndex by remember { mutableIntStateOf(selectedIndex) }
    // Stays false until the first non-programmatic scroll, so layout passes before any touch never
    // report a selection.
    var hasUserInteracted by remember { mutableStateOf(false) }
    var isProgrammaticScroll by remember { mutableStateOf(false) }
    // Lets the long-running layout collector compare against the latest selectedIndex without
    // restarting.
    val currentSelectedIndex by rememberUpdatedState(selectedIndex)

    // Runs on first composition and whenever the incoming index or item count changes.
    LaunchedEffect(selectedIndex, items.size) {
        if (items.isEmpty()) return@LaunchedEffect
        // While the user drags, the external index is not applied; the pending skip flag is
        // cleared instead.
        if (isUserScrolling) {
            skipAutoScroll = false
            return@LaunchedEffect
        }
        // 用户选择触发的变化不再自动滚动
        if (skipAutoScroll) {
            skipAutoScroll = false
            return@LaunchedEffect
        }
        // Scrolling an item to index with zero offset puts it at the content start. The padSize
        // top padding then shows it in the middle of the viewport.
        val targetIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Marks the jump as code-driven so the scroll-state collector does not treat it as user
        // input.
        isProgrammaticScroll = true
        listState.scrollToItem(
            index = targetIndex,
            scrollOffset = -topPaddingPx,
        )
        if (selectedIndex == 56){
            centerIndex = targetIndex
            AppLogUtils.d("DATYYYYYYYYSelectedIndex","$selectedIndex-$centerIndex-${targetIndex}")
        }
        isProgrammaticScroll = false
    }
    // Tracks isScrollInProgress and updates the user-scroll flags only when the scroll was not
    // started by scrollToItem above.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collectLatest { scrolling ->
                if (!isProgrammaticScroll){
                    isUserScrolling = scrolling
                    if (scrolling){
                        hasUserInteracted = true
                    }
                }
            }
    }
    // Finds the visible item whose midpoint is closest to the viewport midpoint. For example, with
    // viewCenter 110, an item at offset 88 with size 44 has midpoint 110 and wins. With no visible
    // items, index 0 is used.
    LaunchedEffect(listState, items.size) {
        snapshotFlow {
            val layoutInfo = listState.layoutInfo
            layoutInfo.visibleItemsInfo to (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
        }
            .collectLatest { (layout, viewCenter) ->
                val center = layout.minByOrNull { info -> kotlin.math.abs((info.offset + info.size / 2) - viewCenter) }?.index ?: 0
                val ci = (center).coerceIn(0, (items.size - 1).coerceAtLeast(0))
                
                // 中心项变化时更新 centerIndex，用户滚动时应用选择
                if (ci != centerIndex) {
                    centerIndex = ci
                    // A new centre row is reported only during a user drag, only if it differs
                    // from the current selection, and only if it is a real index.
                    if (hasUserInteracted && isUserScrolling && ci != currentSelectedIndex && ci in items.indices) {
                        skipAutoScroll = true
                        onSelectedIndexChange(ci)
                    }
                }
            }
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
    ) {
        // Padding of half the leftover height lets the first and last rows reach the centre. For
        // example, 220dp viewport and 44dp rows give 88dp on each side.
        val padSize = (viewportHeight - itemHeight) / 2
        
        // Snap items to the center of the viewport
        val provider = remember(listState) {
            // Snapping to SnapPosition.Center makes flings settle with one row on the centre line
            // that the collector measures against.
            SnapLayoutInfoProvider(listState, SnapPosition.Center)
        }
        
        Box(modifier = Modifier.fillMaxHeight()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(top = padSize, bottom = padSize),
                horizontalAlignment = Alignment.CenterHorizontally,
                flingBehavior = rememberSnapFlingBehavior(snapLayoutInfoProvider = provider)
            ) {
                items(items.size) { idx ->
                    val selected = idx == centerIndex
                    // The centre row is drawn at full opacity and 18sp; the others are drawn at
                    // half opacity and 16sp.
                    Text(
                        text = items[idx],
                        modifier = Modifier
                            .height(itemHeight)
                            .fillMaxWidth(),
                        color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        lineHeight = itemHeight.value.sp,
                        fontSize = if (selected) 18.sp else 16.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Selection area indicator
            Box(modifier = Modifier.fillMaxHeight()) {
                // The top and bottom bands, each padSize high, shade the off-centre rows. The
                // bordered middle box, one item tall, marks the row that counts as selected.
                Box(modifier = Modifier.fillMaxWidth().height(padSize).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)))
                Box(modifier = Modifier.align(Alignment.Center).fillMaxWidth().height(itemHeight).border(width = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)))
                Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(padSize).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)))
            }
        }
    }
}
