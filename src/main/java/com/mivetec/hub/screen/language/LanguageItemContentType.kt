/*
 * Maps a list index to the content type the given function assigns that item.
 */
package com.mivetec.hub.screen.language

class LanguageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
