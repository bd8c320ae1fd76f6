package com.mivetec.hub.screen.user

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/**
 * 账号注销确认页面的视图模型。
 * 维护手机号。
 */
class AccountDeactivateViewModel : ViewModel() {
    /** 当前页面展示的手机号。 */
    val phone = mutableStateOf("")
}
