/*
 * Gson model listing every category as a ThemeListResponseItem, along with a total.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.annotations.SerializedName

data class ThemeListResponseAll(
    @SerializedName("categories") val categories: List<ThemeListResponseItem> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
