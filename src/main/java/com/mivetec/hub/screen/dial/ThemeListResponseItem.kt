/*
 * Holds one category's dial items, its hasMore paging flag, id, name and icon, plus download
 * counts and market offers in maps keyed by string.
 */
package com.mivetec.hub.screen.dial

import com.mivetec.hub.model.cloud.DialData

data class ThemeListResponseItem(
    val items: List<DialData> = emptyList(),
    val total: Int = 0,
    val type: String = "",
    val hasMore: Boolean = false,
    val categoryId: Int = 0,
    val categoryName: String = "",
    val categoryIcon: String = "",
    val downloadCounts: Map<String, Int> = emptyMap(),
    val itemOffers: Map<String, DialMarketOffer> = emptyMap()
)
