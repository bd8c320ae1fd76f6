/*
 * Declares PhoneCodeVerify, a composable function whose body emits no UI.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.runtime.Composable

@Composable
fun PhoneCodeVerify() {
}
