/*
 * Logs which rows of a lazy grid are on screen whenever the visible window or the row count
 * changes, tagging each row with its dial ids.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import com.mivetec.hub.log.AppLogUtils
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 分页可见性快照日志采样。
 *
 * 包含内容：
 * 1. 订阅 `listState.layoutInfo` 的可见项变化。
 * 2. 使用 `distinctUntilChanged()` 仅在可见窗口变化时输出日志。
 * 3. 采样输出内容为：`firstVisibleRow + visibleRows + row 对应 dialId 列表`。
 *
 * 这样既能看出实际显示了哪些第 N 行，也能把每一行里的 dialId 直接打印出来。
 * 该采样只在实际可见项变化时触发。
 */
internal suspend fun logVisibleSnapshot(
    listState: LazyListState,
    rowItems: List<ThemeGridRow>,
    pagingLogTag: String
) {
    snapshotFlow {
        // These are lazy-list item indices, and each one is used directly as an index into
        // rowItems.
        val visibleRows = listState.layoutInfo.visibleItemsInfo.map { it.index }
        Triple(listState.firstVisibleItemIndex, visibleRows, rowItems.size)
    }.distinctUntilChanged().collect { (firstVisibleRow, visibleRows, rowCount) ->
        val visibleRowIds = visibleRows.joinToString(" || ") { rowIndex ->
            val row = rowItems.getOrNull(rowIndex)
            // An index with no matching row, such as a header or footer item, is logged as "NA"
            // instead of throwing. A matching row prints as, for example, "row4[a,b]", and rows
            // are joined by " || ".
            val ids = row?.items?.joinToString(",") { it.dialId } ?: "NA"
            "row$rowIndex[$ids]"
        }

        // Logging is the only side effect, and nothing here changes list or paging state.
        AppLogUtils.d(
            pagingLogTag,
            "ui visible snapshot: firstVisibleRow=$firstVisibleRow totalRows=$rowCount visibleRows=${visibleRows.joinToString(",")} visibleRowIds=$visibleRowIds"
        )
    }
}
