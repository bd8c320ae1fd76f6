/*
 * Shows a modal date dialog that starts in typed-input mode. Confirm passes the selected date in
 * epoch milliseconds to onDateSelected, then closes the dialog. Cancel or an outside dismissal
 * only calls onDismiss.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable

@Composable
fun DatePickerModalInput(
    onDateSelected: (Long?) -> Unit,
    onDismiss: () -> Unit
) {
    // The remembered state keeps the entered date across recompositions, and confirm reads it.
    // selectedDateMillis is null when no valid date has been entered.
    val datePickerState = rememberDatePickerState(initialDisplayMode = DisplayMode.Input)

    DatePickerDialog (
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDateSelected (datePickerState.selectedDateMillis)
                    onDismiss()
                }, content = DatePickerModalInputContent.okButtonText)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = DatePickerModalInputContent.cancelButtonText)
        })
    {
        DatePicker(
            state = datePickerState
        )
    }
}
