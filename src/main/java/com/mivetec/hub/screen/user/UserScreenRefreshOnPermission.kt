/*
 * Run after a permission result, asking the view model to refresh for the held activity.
 */
package com.mivetec.hub.screen.user

import androidx.activity.ComponentActivity

internal class UserScreenRefreshOnPermission(
    private val userViewModel: UserScreenViewModel,
    private val activity: ComponentActivity
) {
    /**
     * 权限请求返回结果后刷新。
     */
    fun run() {
        userViewModel.refresh(activity)
    }
}
