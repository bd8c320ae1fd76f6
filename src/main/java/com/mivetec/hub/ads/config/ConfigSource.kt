/*
 * Enumerates where a loaded ad configuration came from: CDN, cache, fallback.
 */
package com.mivetec.hub.ads.config

/** 配置来源。 */
enum class ConfigSource {
    CDN,
    CACHE,
    FALLBACK,
}
