/*
 * Holds the AdMob app ID and splash unit ID, which Gson maps from snake_case JSON keys.
 */
package com.mivetec.hub.ads.config

import com.google.gson.annotations.SerializedName

data class AdMobConfig(
    @SerializedName("app_id") val appId: String = "",
    /** AdMob 开屏广告位 ID */
    @SerializedName("splash_unit_id") val splashUnitId: String = "",
)
