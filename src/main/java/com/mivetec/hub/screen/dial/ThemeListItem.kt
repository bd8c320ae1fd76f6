package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData

/**
 * Every field defaults to empty or zero, so ThemeListItem() is a list state with no items and no
 * page loaded yet.
 */
data class ThemeListItem(
    val items: List<DialData> = emptyList(),
    //  key = dialId, value = 下载次数
    val downloadCounts: Map<String, Int> = emptyMap(),
    //  历史记录 id 集合
    val historyDialIds: Set<String> = emptySet(),
    //  收藏的表盘 id 集合
    val favoriteDialIds: Set<String> = emptySet(),
    //  已购表盘 id 集合
    val purchasedDialIds: Set<String> = emptySet(),
    val total: Int = 0,          // 总表盘数量
    val page: Int = 0,           // 当前页码
    val page_size: Int = 0,      // 每页数量
    val total_pages: Int = 0     // 总页数
)
