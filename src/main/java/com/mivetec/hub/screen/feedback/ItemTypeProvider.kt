package com.mivetec.hub.screen.feedback

import android.net.Uri

private class ItemTypeProvider(private val items: List<Uri>) : (Int) -> Any? {
    /**
     * Returns the content type of the item at the given position.
     * @param index The position of the item.
     * @return Always null, as all items share one content type.
     */
    override fun invoke(index: Int): Any? {
        // Reading the item still throws for an index outside items.
        val contentType = items[index]
        // Returning null gives every item the same content type.
        return null
    }
}
