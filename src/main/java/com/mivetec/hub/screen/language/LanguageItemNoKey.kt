/*
 * Key function that ignores its item and always returns null.
 */
package com.mivetec.hub.screen.language

object LanguageItemNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
