/*
 * Wraps the view model's sheet hide attempt as a no-argument callback.
 */
package com.mivetec.hub.screen.dial

private class DialStoreHideSheet(private val viewModel: DialStoreViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.tryHideSheet()
    }
}
