/*
 * Forwards to the view model's refresh with the activity; because it is suspend, callers need a
 * coroutine.
 */
package com.mivetec.hub.screen.binding

import androidx.activity.ComponentActivity
import com.mivetec.hub.screen.user.UserScreenViewModel

/**
 * 权限请求返回后刷新用户 ViewModel。
 */
internal suspend fun refreshAfterPermission(
    userViewModel: UserScreenViewModel,
    activity: ComponentActivity
) {
    userViewModel.refresh(activity)
}
