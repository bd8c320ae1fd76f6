/*
 * Internal Gson shape of ThemeListResponseAll, with categories typed as ThemeListResponseItemRaw
 * instead.
 */
package com.mivetec.hub.screen.dial

import com.google.gson.annotations.SerializedName

internal data class ThemeListResponseAllRaw(
    @SerializedName("categories") val categories: List<ThemeListResponseItemRaw> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
