/*
 * Finds the visible row nearest the viewport center and stores its index in centerIndex. A change
 * is reported only when the index moved, the user has interacted and is scrolling, and the index
 * differs from selectedIndex. skipAutoScroll is set before the callback runs. Empty lists leave
 * all state untouched.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.abs

private suspend fun trackCenterIndex(
    viewportCenterData: Pair<List<LazyListItemInfo>, Int>,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    centerIndex: MutableIntState,
    hasUserInteracted: MutableState<Boolean>,
    isUserScrolling: MutableState<Boolean>,
    skipAutoScroll: MutableState<Boolean>
) {
    val visibleItems = viewportCenterData.first
    val viewportCenter = viewportCenterData.second

    if (visibleItems.isEmpty() || items.isEmpty()) return

    // For example, offset 100 and size 40 give a center of 120. On a tie, the first item is kept.
    val centeredItem = visibleItems.minByOrNull { item ->
        val itemCenter = item.offset + item.size / 2
        abs(itemCenter - viewportCenter)
    } ?: return

    val index = centeredItem.index
    if (index != centerIndex.intValue) {
        centerIndex.intValue = index
        // Trigger selection only for user-initiated scrolling with valid change
        if (hasUserInteracted.value &&
            isUserScrolling.value &&
            index != selectedIndex
        ) {
            skipAutoScroll.value = true
            onSelectedIndexChange(index)
        }
    }
}
