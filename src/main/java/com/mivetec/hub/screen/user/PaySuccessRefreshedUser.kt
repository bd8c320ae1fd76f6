/*
 * Reloads the user's info from UserStore on the IO dispatcher and returns the result, which may be
 * null.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getPaySuccessRefreshedUser(context: Context): User? = withContext(Dispatchers.IO) {
    UserStore.getUserInfo(context, "MemberOpen_after_pay_nonVip")
}
