/*
 * Holds one preview layout per product type in memory; a later put replaces the earlier one.
 */
package com.mivetec.hub.screen

internal object PreviewLayoutCache {
    private val cache = mutableMapOf<String, PreviewModel>()

    fun get(type: String): PreviewModel? = cache[type]

    fun put(type: String, model: PreviewModel) {
        cache[type] = model
    }
}
