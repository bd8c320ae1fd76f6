/*
 * Holds the login type as process-wide Compose state, starting at 1; composables reading it
 * recompose when setLoginType changes it.
 */
package com.mivetec.hub.screen.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 登录界面的全局 UI 状态
 */
object LoginUiState {
    /** 登录类型，默认为 1 */
    val loginType: MutableState<Int> = mutableStateOf(1)

    fun setLoginType(type: Int) {
        loginType.value = type
    }
}
