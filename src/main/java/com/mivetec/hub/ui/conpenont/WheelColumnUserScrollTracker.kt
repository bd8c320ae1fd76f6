package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.MutableState

private suspend fun trackUserScrolling(
    scrolling: Boolean,
    isUserScrolling: MutableState<Boolean>,
    isProgrammaticScroll: MutableState<Boolean>,
    hasUserInteracted: MutableState<Boolean>
) {
    // Mirrors every scroll, programmatic ones included. hasUserInteracted is only ever set here,
    // never cleared.
    isUserScrolling.value = scrolling
    // Only mark as user-interacted if this is not a programmatic scroll
    if (scrolling && !isProgrammaticScroll.value) {
        hasUserInteracted.value = true
    }
}
