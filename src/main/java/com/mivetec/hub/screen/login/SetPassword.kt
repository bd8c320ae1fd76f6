/*
 * Holds Compose state shared across the login screens: the password mode, the profile-button flag,
 * and the received phone, email and verification code. Each setter only writes its state, so any
 * composable that reads one recomposes when it changes.
 */
package com.mivetec.hub.screen.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

object SetPassword {
    val passwordType: MutableIntState = mutableIntStateOf(1)
    /**
     * Starts at 0. Both registration success flows set it to 1 before they navigate.
     */
    val needShowProfileButton: MutableIntState = mutableIntStateOf(0)

    // 存储收到的手机号 / 邮箱 / 验证码
    val phone: MutableState<String> = mutableStateOf("")
    val email: MutableState<String> = mutableStateOf("")
    val verifyCode: MutableState<String> = mutableStateOf("")

    // 设置密码方式
    fun setPasswordType(t: Int) {
        passwordType.intValue = t
    }

    fun setProfileButton(t: Int) {
        needShowProfileButton.intValue = t
    }

    // 接收手机号
    fun setPhone(t: String) {
        phone.value = t
    }

    // 接收邮箱
    fun setEmail(t: String) {
        email.value = t
    }

    // 接收验证码
    fun setVerifyCode(t: String) {
        verifyCode.value = t
    }
}
