/*
 * Sets the shared Compose user state after a payment, preferring the refreshed user and falling
 * back to the stored one, then logs the resulting VIP status and expiry.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore

internal fun updateVipUiAfterPay(
    refreshed: User?,
    context: Context,
    userState: MutableState<User?>
) {
    userState.value = if (refreshed != null) {
        refreshed
    } else {
        UserStore.getUser(context)
    }
    // Reads the state back, so the status reflects whichever source was chosen above.
    val isVip = userState.value.isVipUser()
    AppLogUtils.d(
        "MemberPayUI",
        "paySuccessSync[vipRenew] UI updated: isVip=$isVip vip_expire_at=${userState.value?.vip_expire_at} displayFormatted=${formatVipExpireDate(userState.value?.vip_expire_at, "?")}"
    )
}
