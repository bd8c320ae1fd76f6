/*
 * Deactivates the account with the entered verification code and, on success, clears local state
 * and navigates to the user center. A non-200 reply shows the server message and returns before
 * any cleanup. Otherwise unbinding, local clearing, view-model resets, keyboard hiding and
 * navigation run in that order, separated by delays. Any exception resets the loading flag and
 * shows its message.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.screen.home.HomeViewModel
import com.mivetec.hub.utils.LeManagerSafe
import com.mivetec.hub.utils.SharedPreferencesUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.accountDeactivateVerifyJob(
    context: Context,
    accountDeactivateSuccess: String,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navController: NavController,
    operationFailed: String,
    operationException: String,
    code: MutableState<String>,
    loading: MutableState<Boolean>,
    userViewModel: UserScreenViewModel,
    homeViewModel: HomeViewModel
) {
    try {
        // The reason field is always sent as "1"; only the verification code comes from input.
        val jsonObject = mapOf(
            "verification_code" to code.value,
            "reason" to "1"
        )
        val body = Gson().toJson(jsonObject)
        loading.value = true
        val result = Service.userUserDeactivate(context, body)
        // Cleared as soon as the call returns, so the early return below leaves loading false.
        loading.value = false
        if (result.code != 200) {
            Toast.makeText(context, operationFailed + result.msg, Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(context, accountDeactivateSuccess, Toast.LENGTH_SHORT).show()

        // 断开设备绑定
        LeManagerSafe.safeUnbind()
        // 若仍存有设备地址则再次解绑
        SharedPreferencesUtils.getDeviceInfo(context)?.address?.takeIf { it.isNotBlank() }
            ?.let { LeManagerSafe.safeUnbind() }

        delay(200)
        // 清除本地用户状态与登录态
        UserStore.clear(context)
        SharedPreferencesUtils.clearAllSharedPreferences(context)
        SharedPreferencesUtils.deleteDeviceInfo(context)
        // 通知 ViewModel 清空登录态
        runCatching {
            // If the first clear throws, runCatching swallows it and the second clear is skipped.
            userViewModel.clearLoginState()
            homeViewModel.clearLoginState()
        }

        // 等待 1.5 秒
        delay(1500)

        // 关闭键盘与焦点
        focusManager.clearFocus(force = true)
        keyboardController?.hide()

        // 跳转到用户中心
        delay(120)
        navController.navigate("USER_CENTER")
    } catch (e: Exception) {
        // A throwing service call skips the reset above, so loading is cleared here; the toast
        // falls back to operationException when there is no localized message.
        loading.value = false
        Toast.makeText(
            context,
            e.localizedMessage ?: operationException,
            Toast.LENGTH_SHORT
        ).show()
    }
}
