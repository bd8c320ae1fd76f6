/*
 * Exposes LeManager's shared device state flow and a fixed list of ten EQ band items.
 */
package com.mivetec.hub.screen.eq

import androidx.lifecycle.ViewModel
import com.ixreno.core.LeManager
import com.mivetec.core.usecase.DeviceStateModel
import kotlinx.coroutines.flow.StateFlow

class EqViewModel : ViewModel() {
    val deviceState: StateFlow<DeviceStateModel> = LeManager.data.deviceState

    /**
     * Labels are three characters wide, shorter ones padded with a leading space.
     */
    val items = listOf(
        EqItem(" 32"),
        EqItem(" 64"),
        EqItem("125"),
        EqItem("250"),
        EqItem("500"),
        EqItem(" 1K"),
        EqItem(" 2K"),
        EqItem(" 4K"),
        EqItem(" 8K"),
        EqItem("16K")
    )

}
