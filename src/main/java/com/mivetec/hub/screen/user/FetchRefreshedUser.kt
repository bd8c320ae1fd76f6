/*
 * Reloads user info from UserStore, passing a fixed tag string; the result may be null.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore

internal suspend fun fetchRefreshedUser(context: Context): User? =
    UserStore.getUserInfo(context, "MemberOpen_after_pay_vipRenew")
