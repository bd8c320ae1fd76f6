/*
 * Lets the user enter a nickname and submit it. Token and user id come from protected preferences,
 * while the typed text, the text shown as errorText and a saving flag live in remembered Compose
 * state. Pressing the button with an empty field only resets that text. Otherwise it launches
 * SetNickNameCoroutine in the composition's coroutine scope, passing the stored values and the
 * nickname and saving state holders. The button stays disabled while isSaving is true.
 */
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
import androidx.compose.runtime.Composable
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

// Nickname editing screen: top bar, underlined nickname field and save button.
@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun SetNickName(userId: String, controller: NavController, title: String, placeholder: String) {
    // Not wrapped in remember, so this runs on every recomposition. It is also a key of the click
    // handler's remember below, so an object that compares unequal rebuilds that handler.
    val preferences = createProtectedPreferences(LocalContext.current)


    // The token is read once and kept across recompositions. A missing or null entry becomes an
    // empty string.
    val tokenState = remember { mutableStateOf(preferences.getString("token", "") ?: "") }
    val scope = rememberCoroutineScope()

    // This local shadows the userId parameter with the stored value. The parameter serves only as
    // the remember key, so a different argument makes the stored value be read again.
    val userId by remember(userId) { mutableStateOf(preferences.getString("userId","") ?: "") }
    val token by tokenState


    // Starts empty, so a press before any typing takes the empty branch of the click handler.
    val nickname = remember { mutableStateOf("") }
    // Passed to the field as errorText. It starts as the placeholder, and every assignment shown
    // writes the placeholder back into it.
    val showPlaceholder = remember { mutableStateOf(placeholder) }

    // Drives the button's enabled flag. It is handed to SetNickNameCoroutine as a state holder, so
    // any change made there updates the button.
    val isSaving = remember { mutableStateOf(false) }
    val context = LocalContext.current

    ColumnBackgroundDark {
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
                        // An emptied field shows the placeholder text again
                        if (nickname.value.isEmpty()) {
                            showPlaceholder.value = placeholder
                        }
                    }
                },
                placeholder = placeholder,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                errorText = showPlaceholder.value
            )

            // 确认按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 60.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {

                    // The handler is rebuilt only when one of the listed keys changes, so it holds
                    // the current token and userId. nickname and isSaving are not keys because the
                    // handler reads them through their holders at click time.
                    Button(
                        onClick = remember(
                            placeholder,
                            scope,
                            context,
                            preferences,
                            userId,
                            controller,
                            token
                        ) {
                            {
                                // An empty nickname never starts a save. It only puts the
                                // placeholder text back into the field's error slot.
                                if (nickname.value.isEmpty()) {
                                    showPlaceholder.value = placeholder
                                } else {
                                    // 执行保存操作
                                    scope.launch {
                                        // Receives the MutableState holders themselves rather than
                                        // their values, so it sees the nickname as it is when the
                                        // coroutine runs.
                                        SetNickNameCoroutine(
                                            context = context,
                                            preferences = preferences,
                                            userId = userId,
                                            controller = controller,
                                            token = token,
                                            isSaving = isSaving,
                                            nickname = nickname
                                        )
                                    }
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
}
