/*
 * Wraps the view model's tryHideSheet as a plain no-argument function value.
 */
package com.mivetec.hub.screen.dial

internal class HideSheetAction(private val receiver: DialStoreViewModel) : () -> Unit {
    override fun invoke() = receiver.tryHideSheet()
}
