package com.mivetec.hub.ads.config

import com.google.gson.annotations.SerializedName

/** 远端广告配置契约。 */
data class AdRemoteConfigDto(
    @SerializedName("version") val version: String = "",
    @SerializedName("env") val env: String = "",
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("launch_ad") val launchAd: LaunchAdConfig = LaunchAdConfig(),
    @SerializedName("csj") val csj: CsjConfig = CsjConfig(),
    @SerializedName("admob") val admob: AdMobConfig = AdMobConfig(),
)
