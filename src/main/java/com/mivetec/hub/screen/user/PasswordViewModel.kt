/*
 * Keeps a phone number, initially empty, as observable Compose state.
 */
package com.mivetec.hub.screen.user

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class PasswordViewModel : ViewModel() {
    val phone = mutableStateOf("")
}
