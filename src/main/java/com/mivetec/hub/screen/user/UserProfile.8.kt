/*
 * Persists profile edits for gender and birthday and shows the birthday picker screen. The gender
 * path runs as a coroutine: it writes the chosen value to UserStore, the "UserInfo" preferences
 * and the USB link, and only then leaves the screen. SetBirthday reads the stored gender once to
 * pick a default avatar, then loads the user in a LaunchedEffect and moves the picker to the
 * stored birthday. On confirm it turns the picked date into a start-of-day timestamp and writes it
 * in order to the user state, UserStore, the preferences and the USB broadcast. It then signals
 * success or failure through a toast and a flag passed to ModifyTickComponent.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.usb.UsbController
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Suspends through the UserStore patch and only then writes local state, so a throw from
 * patchGender skips the preference write, the USB call and the navigation.
 */
private suspend fun genderSaveBlock(
    context: Context,
    preferences: SharedPreferences,
    otgBroadcast: String,
    controller: NavController,
    previousEntry: String,
    saveLoading: MutableState<Boolean>,
    selectedGender: MutableIntState
) {
    UserStore.patchGender(context, selectedGender.intValue)
    // commit writes synchronously, so the stored gender is already on disk before the screen is
    // popped below.
    preferences.edit()
        .putInt("gender", selectedGender.intValue)
        .commit()
    // Field code 11 carries the gender int; the trailing argument is an empty string here, while
    // the birthday save passes a Long in that position.
    com.mivetec.hub.usb.UsbController.setUSBValue(otgBroadcast, context, 11, selectedGender.intValue, "")

    // The previous back stack entry gets the string "true" under the caller-supplied key only when
    // isLensLogin is false; a lens login returns without that flag.
    if (!UserStore.isLensLogin(context)) {
        controller.previousBackStackEntry?.savedStateHandle?.set(previousEntry, "true")
    }

    controller.popBackStack()
    // The loading flag is cleared after popBackStack, so the caller's spinner stays on for the
    // whole save.
    saveLoading.value = false
}

/**
 * Starts genderSaveBlock in the given scope, so the save outlives this call but is cancelled with
 * that scope.
 */
private fun launchGenderSave(
    scope: CoroutineScope,
    context: Context,
    preferences: SharedPreferences,
    otgBroadcast: String,
    controller: NavController,
    previousEntry: String,
    saveLoading: MutableState<Boolean>,
    selectedGender: MutableIntState
) {
    scope.launch {
        genderSaveBlock(
            context,
            preferences,
            otgBroadcast,
            controller,
            previousEntry,
            saveLoading,
            selectedGender
        )
    }
}

@Composable
fun SetBirthday(navController: NavController) {
    val context = LocalContext.current
    // 协程作用域（用于触发异步上传/更新）
    val scope = rememberCoroutineScope()
    val preferences = remember {
        context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    }
    // Read once per composition lifetime; 2 selects the girl avatar and any other value, including
    // the default 1, selects the boy avatar.
    val gender = remember { preferences.getInt("gender", 1) }
    val defaultDrawableId by remember {
        mutableIntStateOf(
            if (gender == 2) R.drawable.tool_img_girl_big_def else R.drawable.tool_img_boy_big_def
        )
    }

    val title = stringResource(R.string.birthday)
    val tv_msg = stringResource(R.string.please_select_date)
    val tip_modify_ok = stringResource(R.string.operation_success)
    val tip_modify_failed = stringResource(R.string.operation_failed)

    // 状态管理
    var tv_modify_ok_bool by remember { mutableStateOf(false) }

    val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd") }

    fun formatDate(date: LocalDate): String = date.format(formatter)

    var user by remember { mutableStateOf<User?>(null) }

    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidthDp = configuration.smallestScreenWidthDp.dp
    // While user is still null this is epoch 0 in the device zone, e.g. 1970-01-01 at UTC+8 or
    // 1969-12-31 at UTC-5.
    val defaultDate = Instant.ofEpochMilli(user?.birthday ?: 0L)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()

    // remember keeps only the first defaultDate, so later recompositions do not reset the picker;
    // the LaunchedEffect below replaces it once the user loads.
    var selectedLocalDate by remember {
        mutableStateOf(defaultDate)
    }

    // 在组件初始化时读取用户信息
    LaunchedEffect(Unit) {
        user = UserStore.getUserInfo(context)
        // 将时间戳（毫秒）转换成 LocalDate
        val birthmilliseconds: Long = user?.birthday ?: 0L
        // A birthday of 0 or less is treated as unset and leaves the picker on the epoch date.
        if (birthmilliseconds > 0L) {
            selectedLocalDate = Instant.ofEpochMilli(birthmilliseconds)
                .atZone(ZoneId.systemDefault()) // 获取系统默认时区
                .toLocalDate()                // 转成 LocalDate 对象

            AppLogUtils.d(
                "DATEEEEEEE",
                (selectedLocalDate as LocalDate).year.toString() + "-" +
                        selectedLocalDate.monthValue + "-" +
                        selectedLocalDate.dayOfMonth
            )
        }
    }

    ColumnBackgroundDark(
        showBack = true,
        filePath = "my",  // 来源页面路径
        targetNav = navController
    ) {

        Spacer(Modifier.height(16.dp))

        // 默认头像
        Image(
            painter = painterResource(defaultDrawableId),
            contentDescription = title
        )

        Spacer(Modifier.height(16.dp))

        CustomModalDatePickerDialogBirthday(
            containerColor = Color(0xFF2A2A2C),          // 背景色
            dayContentColor = Color(0xFF725AD2),         // 日期数字默认颜色
            todayContentColor = Color(0xFF5988E5),       // 今日颜色
            selectedDateContainerColor = Color(0xFF725AD2), // 选中背景色
            selectedDateContentColor = Color.White, // 选中文字颜色
            accentColor = Color(0xFF725AD2),               // 装饰色
            isDarkTheme = false,

            selectedDate = selectedLocalDate,
            showDatePicker = {
                // DatePicker 显示模式改变时的回调
            },
            onDateChange = {
                // 用户选择日期时的回调
                selectedLocalDate = it
            },
            onConfirm = {
                AppLogUtils.d("TAG 生日选择设置", selectedLocalDate)

                scope.launch {
                    try {
                        // Midnight of the picked day in the device zone, e.g. 2000-03-15 at UTC+8
                        // gives 953136000000 ms.
                        val birthdayTimestamp: Long =
                            selectedLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

                        val updatedUser = user?.copy(
                            birthday = birthdayTimestamp
                        )

                        // With no loaded user the local save is skipped, but the patch, preference
                        // write and USB call below still run.
                        if (updatedUser != null) {
                            // 更新内存状态并持久化
                            user = updatedUser   // 触发 Compose 重组
                            UserStore.saveUserInfo(context, updatedUser)
                        }
                        // Sends the yyyy-MM-dd text, e.g. "2000-03-15", not the millisecond
                        // timestamp.
                        UserStore.patchBirthday(
                            context,
                            birthday = formatDate(selectedLocalDate)
                        )
                        // apply writes in the background, unlike the commit used for gender.
                        preferences.edit()
                            .putLong("birthday", birthdayTimestamp)
                            .apply()

                        // Field code 12, with java.lang.Float.BYTES (4) as the fourth argument and
                        // the timestamp as the last.
                        UsbController.setUSBValue(
                            "com.mivetec.ledscreen.otg.broadcast",
                            context,
                            12,
                            java.lang.Float.BYTES,
                            birthdayTimestamp
                        )

                        AppLogUtils.d("BIRTHDAY","birthdayTimestamp = $birthdayTimestamp")

                        AppLogUtils.d("BIRTHDAY","DATEEEEEEE = ${formatDate(selectedLocalDate)}")

                        AppLogUtils.d("BIRTHDAY","生日上传服务器成功")
                        // Reached only if every step above returned; the flag drives
                        // ModifyTickComponent on recomposition.
                        tv_modify_ok_bool = true
                        Toast.makeText(context, tip_modify_ok, Toast.LENGTH_SHORT).show()

                    } catch (e: Exception) {
                        // Any exception from the conversion, storage or USB steps lands here and
                        // clears the success flag, even if earlier steps already saved.
                        e.printStackTrace()
                        tv_modify_ok_bool = false
                        Toast.makeText(context, tip_modify_failed, Toast.LENGTH_SHORT).show()

                    }

                }
            },
            text = title,
            cancel = "取消",
            confirm = "确定",
            navController = navController
        )

        // Receives the current success flag, so a failed confirm after a good one sets it back to
        // false.
        ModifyTickComponent(tv_modify_ok_bool, 15, navController)

    }
}
