/*
 * Holds one page of a theme list as Gson decodes it, with every JSON key bound through
 * SerializedName.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.annotations.SerializedName

/**
 * Since all parameters have defaults, absent keys keep these empty or zero values.
 */
data class ThemeListResponseItemRaw(
    @SerializedName("items")
    val items: List<ThemeItem> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("type")
    val type: String = "",
    @SerializedName("has_more")
    val hasMore: Boolean = false,
    @SerializedName("category_id")
    val categoryId: Int = 0,
    @SerializedName("category_name")
    val categoryName: String = "",
    @SerializedName("category_icon")
    val categoryIcon: String = ""
)
