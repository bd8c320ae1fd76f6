/*
 * In-memory PreviewModel store keyed by string; put replaces existing entries and nothing is
 * removed.
 */
package com.mivetec.hub.screen

internal object PreviewModelCache {
    private val cache = mutableMapOf<String, PreviewModel>()

    fun get(key: String): PreviewModel? = cache[key]
    fun put(key: String, model: PreviewModel) {
        cache[key] = model
    }
}
