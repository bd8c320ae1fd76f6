/*
 * The immutable ad config that the loader publishes: the DTO's fields plus the ConfigSource that
 * produced them.
 */
package com.mivetec.hub.ads.config

data class AdRemoteConfig(
    val version: String,
    val env: String,
    val launchAd: LaunchAdConfig,
    val csj: CsjConfig,
    val admob: AdMobConfig,
    val source: ConfigSource,
) {
    companion object {
        /**
         * A null or blank version such as "  " becomes "unknown", and the other fields are copied
         * straight from the DTO.
         */
        fun fromDto(dto: AdRemoteConfigDto, source: ConfigSource) = AdRemoteConfig(
            version = dto.version?.takeIf { it.isNotBlank() } ?: "unknown",
            env = dto.env,
            launchAd = dto.launchAd,
            csj = dto.csj,
            admob = dto.admob,
            source = source,
        )
    }
}
