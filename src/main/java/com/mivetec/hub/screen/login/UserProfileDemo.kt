/*
 * Shows the stored user's profile, with one button to refresh it and one to log out. A
 * null-initialised user state is filled from UserStore once when the screen is first composed. The
 * state then chooses between a no-user message and one labelled row per user field. Refresh reads
 * the store again into the same state, while logout clears the store, resets the state and then
 * goes to the login route.
 */
package com.mivetec.hub.screen.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore

@Composable
fun UserProfileDemo(navController: NavController? = null) {
    val context = LocalContext.current
    // Kept in remembered state so that setting it recomposes the Column; null stands for no stored
    // user.
    var user by remember { mutableStateOf<User?>(null) }

    // With the constant key Unit this runs once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { user = UserStore.getUser(context) }

    Column {
        if (user == null) {
            Text(stringResource(R.string.no_user_detected), style = MaterialTheme.typography.titleMedium)
        } else {
            // A delegated var cannot be smart-cast after the null check, so it is read once into a
            // local.
            val u = user!!
            Text(stringResource(R.string.user_id_label) + " " + u.id)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_phone_label) + " " + u.contact)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_nickname_label) + " " + u.nickname)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_activated_label) + " " + u.is_active)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_verified_label) + " " + u.is_verified)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_created_label) + " " + u.created_at)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.user_last_login_label) + " " + u.last_login)
        }

        Spacer(Modifier.height(12.dp))
        // If the store is now empty this sets null and the no-user message replaces the rows.
        Button(onClick = { user = UserStore.getUser(context) }) { Text(stringResource(R.string.refresh_button)) }

        Spacer(Modifier.height(6.dp))
        Button(onClick = {
            UserStore.clear(context)
            user = null
            // Go to the login screen unless it is already shown
            val currentRoute = navController?.currentBackStackEntry?.destination?.route
            if (currentRoute != "LOGIN_PHONE_SMS") {
                // With a null navController, as in the default argument, logout clears the data
                // but stays on this screen.
                navController?.navigate("LOGIN_PHONE_SMS") {
                    launchSingleTop = true
                    // If the login route is already on the back stack, entries above it are popped
                    // and it is kept rather than duplicated.
                    popUpTo("LOGIN_PHONE_SMS") { inclusive = false }
                }
            }
        }) { Text(stringResource(R.string.logout_button)) }
    }
}
