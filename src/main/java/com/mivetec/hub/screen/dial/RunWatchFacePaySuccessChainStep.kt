/*
 * Hands the paid dial, the current id state, the view model and the mutable paid flag straight to
 * openInstallSheetAfterWatchFacePay, and reads or changes none of them itself.
 */
package com.mivetec.hub.screen.dial

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.screen.dial.ThemeInfoPayAction.Companion.openInstallSheetAfterWatchFacePay

/** 支付成功链路的主步骤：打开安装面板并打日志*/
internal fun runWatchFacePaySuccessChainStep(
    from: String,
    dialPaidFor: DialData?,
    currentId: State<String>,
    viewModel: DialStoreViewModel,
    detailAlreadyPaid: MutableState<Boolean>
) {
    openInstallSheetAfterWatchFacePay(dialPaidFor, currentId, viewModel, detailAlreadyPaid)
    // Logged only after that call returns, so the from tag shows which caller's chain got through
    // the main step.
    AppLogUtils.d("ThemeInfoPay", "paySuccessChain[$from] main step done (after openInstallSheetAfterWatchFacePay)")
}
