package com.mivetec.hub.screen.feedback

import android.net.Uri

/**
 * Adapts a two-argument key function to the per-index key lambda a lazy list expects.
 */
private class ItemKeyProvider(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>
) : (Int) -> Any? {
    /**
     * Returns the key of the item at the given position.
     * @param index The position of the item.
     * @return The key built from the position and the item.
     */
    override fun invoke(index: Int): Any? {
        // index must lie within items, or the list lookup throws.
        return key(index, items[index])
    }
}
