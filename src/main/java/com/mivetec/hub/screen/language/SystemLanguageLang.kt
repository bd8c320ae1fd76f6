/*
 * Language entry whose code drives selection and device lookup and whose name labels the card.
 */
package com.mivetec.hub.screen.language

data class SystemLanguageLang(
    val code: String,
    val name: String
)
