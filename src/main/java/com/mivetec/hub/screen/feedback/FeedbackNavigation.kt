/*
 * Opens the success route with the feedback number, removing back stack entries up to and
 * including FEEDBACK.
 */
package com.mivetec.hub.screen.feedback

import androidx.navigation.NavController

fun navigateToFeedbackSuccess(
    navController: NavController,
    feedbackNo: String
) {
    navController.navigate("FEEDBACK_SUCCESS?feedbackNo=$feedbackNo") {
        popUpTo("FEEDBACK") {
            inclusive = true
        }
    }
}
