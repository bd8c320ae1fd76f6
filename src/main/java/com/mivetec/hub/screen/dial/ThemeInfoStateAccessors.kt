/*
 * Each function reads or writes `value` on one Compose `MutableState` holder, and the holder's
 * value type (dial data, device info, text, counts, on/off flags, offers, options) tells the
 * groups apart. A read inside a composable subscribes that composable to the holder, and a write
 * replaces the whole value, so the map and list holders change only when a new collection is
 * assigned.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.runtime.MutableState
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.utils.DeviceInfo

// Small state accessors and setters that the theme screen reads or updates.

internal fun readDialData(state: MutableState<DialData>): DialData = state.value

private fun readDeviceInfo(state: MutableState<DeviceInfo>): DeviceInfo = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readSubtitle(state: MutableState<String>): String = state.value

private fun readCount(state: MutableState<Int>): Int = state.value

/**
 * Whether writing an equal count still triggers recomposition depends on the policy the holder was
 * created with.
 */
private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readMarketOffer(state: MutableState<DialMarketOffer>): DialMarketOffer = state.value

/**
 * The body matches `readDialData`, so the holder passed in decides which dial is returned.
 */
internal fun readCurrentDial(state: MutableState<DialData>): DialData = state.value

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

/**
 * This works like `writeFlag`, and the caller's holder decides which switch changes.
 */
internal fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSheetOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The result is null whenever the holder contains null, so callers must check it before using it
 * as an index.
 */
internal fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value

/**
 * A lookup with a key that is absent from the returned map yields null.
 */
internal fun readOffersByKey(state: MutableState<Map<String, DialMarketOffer>>): Map<String, DialMarketOffer> = state.value

private fun readOptions(state: MutableState<List<String>>): List<String> = state.value

private fun readSelectedOption(state: MutableState<String>): String = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
