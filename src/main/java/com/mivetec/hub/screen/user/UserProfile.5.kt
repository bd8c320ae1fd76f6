package com.mivetec.hub.screen.user

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.ui.conpenont.UnderlineTextField
import kotlinx.coroutines.launch

// Nickname editing form: top bar, underlined nickname field and save button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetNickNameContent(
    setNickname: String,
    navController: NavController,
    enterNickname: String,
    savedNickName: MutableState<String>,
    newNickName: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    prefs: SharedPreferences,
    operationSuccess: String,
    operationFailed: String,
    showCustomDialog: MutableState<Boolean>,
) {
    val title = setNickname
    val placeholder = enterNickname
    val controller = navController
    // The field starts from the saved nickname once it has been loaded.
    val nickname = newNickName
    LaunchedEffect(savedNickName.value) {
        if (nickname.value.isEmpty()) nickname.value = savedNickName.value
    }
    // Empty until the user tries to save an empty nickname; then it holds the placeholder text,
    // shown as the field's error text.
    val showPlaceholder = remember { mutableStateOf("") }

    val isSaving = remember { mutableStateOf(false) }

        CenterAlignedTopAppBar(
            title = {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onBackground
                )
            },
            modifier = Modifier.statusBarsPadding(),
            navigationIcon = {
                BackButtonLight(
                    controller,
                    MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            actions = {}
        )

        // 主内容
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // 输入框（居中）
            UnderlineTextField(
                value = nickname.value,
                onValueChange = remember(placeholder) {
                    {
                        nickname.value = it
                        // Typing clears the empty-nickname error
                        if (nickname.value.isNotEmpty()) {
                            showPlaceholder.value = ""
                        }
                    }
                },
                placeholder = placeholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                codeError = showPlaceholder.value
            )

            // 确认按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                    // The click lambda is remembered and rebuilt only when one of its captured
                    // values changes. Nickname and placeholder state are read through their
                    // holders at click time, so they need no key.
                    Button(
                        onClick = {
                                // An empty nickname never starts a save; it only puts the
                                // placeholder text back as the field's error text.
                                if (nickname.value.isBlank()) {
                                    showPlaceholder.value = placeholder
                                } else {
                                    // 执行保存操作
                                    scope.launch {
                                        saveNickname(
                                            context = context,
                                            prefs = prefs,
                                            toastOpSuccess = operationSuccess,
                                            navController = controller,
                                            toastOpFailed = operationFailed,
                                            saving = isSaving,
                                            nickname = nickname
                                        )
                                    }
                                }
                        },
                        modifier = Modifier.fillMaxWidth(0.8f),
                        enabled = !isSaving.value,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("确认")
                    }

            }

        }
}
