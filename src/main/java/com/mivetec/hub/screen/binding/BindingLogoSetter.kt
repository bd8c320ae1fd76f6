/*
 * Callback that writes each logo string it receives into the shared MutableState, so composables
 * that read that state recompose.
 */
package com.mivetec.hub.screen.binding

import androidx.compose.runtime.MutableState

/**
 * Name       ：BindingLogoSetter
 * Package    ：com.mivetec.hub.screen.binding
 */
internal class BindingLogoSetter(private val logoState: MutableState<String>) : (String) -> Unit {
    override fun invoke(logo: String) {
        logoState.value = logo
    }
}
