/*
 * Maps a list index to the key the given function computes for that item.
 */
package com.mivetec.hub.screen.language

class LanguageItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
