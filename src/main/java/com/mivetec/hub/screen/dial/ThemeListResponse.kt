/*
 * Gson model for one page of theme items. Every field has a default, so a missing field keeps
 * values such as page 1 and page size 20.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.annotations.SerializedName

data class ThemeListResponse(
    @SerializedName("items") val items: List<ThemeItem> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20,
    @SerializedName("total_pages") val totalPages: Int = 0
)
