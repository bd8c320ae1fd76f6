/*
 * Writes a user into Compose state after payment, taking the refreshed user if one is given and
 * otherwise the one UserStore already holds. It then logs that user's VIP flag and expiry, with
 * "?" as the fallback display.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore

fun updatePaySuccessUi(refreshed: User?, context: Context, userState: MutableState<User?>) {
    val user = refreshed ?: UserStore.getUser(context)
    userState.value = user
    val isVip = userState.value.isVipUser()
    AppLogUtils.d(
        "MemberPayUI",
        "paySuccessSync[nonVip] UI updated: isVip=$isVip vip_expire_at=${userState.value?.vip_expire_at} displayFormatted=${formatVipExpireDate(userState.value?.vip_expire_at, "?")}"
    )
}
