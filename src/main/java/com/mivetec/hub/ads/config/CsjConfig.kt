/*
 * Carries the CSJ app id and splash slot id, mapped from snake_case JSON keys.
 */
package com.mivetec.hub.ads.config

import com.google.gson.annotations.SerializedName

data class CsjConfig(
    @SerializedName("app_id") val appId: String = "",
    @SerializedName("splash_slot_id") val splashSlotId: String = "",
)
