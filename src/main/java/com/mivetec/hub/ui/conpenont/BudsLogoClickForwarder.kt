/*
 * Passes each logo string it receives straight on to onLogoView.
 */
package com.mivetec.hub.ui.conpenont

private class BudsLogoClickForwarder(private val onLogoView: (String) -> Unit) :
    Function1<String, Unit> {
    override fun invoke(logo: String) = onLogoView(logo)
}
