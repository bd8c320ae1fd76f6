/*
 * Shows the screen that follows a successful phone binding: a title, a subtitle, a row of two
 * round logo badges joined by a small link icon, and one confirm button. On first composition it
 * loads the user from UserStore into remembered state, and the button reads that state when
 * tapped. A user flagged as new has the phone contact and password type 0 handed to SetPassword
 * and is sent to RESET_PASSWORD. This screen is removed from the back stack on that path. Any
 * other user goes back through LoginHelper to where navigation stood before login.
 */
package com.mivetec.hub.screen.login

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.utils.LoginHelper

@Composable
fun BindPhoneSuccess(navController: NavController) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Starts as null and stays null until the effect below finishes, so a tap before loading sees
    // no user and takes the non-new-user branch.
    var user by remember { mutableStateOf<User?>(null) }
    // 刷新user 状态
    LaunchedEffect(Unit) {
        // The Unit key makes this load run once when the screen enters composition, not on every
        // recomposition; assigning the result recomposes the screen.
        user = UserStore.getUser(context, 1)
    }

    ColumnBackgroundDark(navController = navController) {

        // The title and action slots come from shared bindPhoneSuccess composables, and the
        // transparent container lets the dark column background show through.
        CenterAlignedTopAppBar(
            title = bindPhoneSuccessTopBarEmpty,

            navigationIcon = {
                BackButtonLight(navController, MaterialTheme.colorScheme.onBackground.copy(alpha = .8f))
            }, actions = bindPhoneSuccessTopBarActions, colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent
            )
        )

        // The 80dp top padding pushes the text and badges below the app bar.
        Column(
            modifier = Modifier
                .padding(
                    start = 20.dp, top = 80.dp, end = 20.dp, bottom = 0.dp
                )
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                text = stringResource(id = R.string.bind_success),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.titleMedium.fontSize
            )
            Text(
                text = stringResource(id = R.string.wechat_quick_login),
                modifier = Modifier.padding(vertical = 20.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = MaterialTheme.typography.bodyMedium.fontSize
            )


            Spacer(modifier = Modifier.height(30.dp))


            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()


            ) {
                // The 100dp, 24dp and 100dp badges plus two 12dp gaps make the row 248dp wide,
                // which the Row centres horizontally.
                Surface(modifier = Modifier.size(100.dp), shape = CircleShape, color = Color(0xff007BFF)) { Box(contentAlignment = Alignment.Center) { bindPhoneSuccessLogoIcon() } }
                Spacer(modifier = Modifier.width(12.dp))
                Surface(modifier = Modifier.size(24.dp), shape = CircleShape, color = MaterialTheme.colorScheme.background) { bindPhoneSuccessLinkIcon() }
                Spacer(modifier = Modifier.width(12.dp))
                Surface(modifier = Modifier.size(100.dp), shape = CircleShape, color = Color(0xff28C445)) { Box(contentAlignment = Alignment.Center) { bindPhoneSuccessWeChatIcon() } }
            }

            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 20.dp, top = 90.dp, end = 20.dp
                    )


            ) {
                Button(
                    onClick = {
                        if (user?.is_new_user == true) {
                            // Both values are stored on SetPassword before navigating, so they are
                            // already set when RESET_PASSWORD opens; a null contact is passed
                            // through orEmpty rather than as null.
                            SetPassword.setPhone(user?.contact.orEmpty())
                            SetPassword.setPasswordType(0)
                            navController.navigate("RESET_PASSWORD") {
                                popUpTo("BIND_PHONE_SUCCESS") { inclusive = true } // 跳转到RESET_PASSWORD 后，将BIND_PHONE_SUCCESS 的路由从导航堆栈中移除。
                                launchSingleTop = true  // 如果当前栈顶已经是 RESET_PASSWORD 页：不创建新实例，复用当前实例
                            }
                        } else {
                            // Reached for existing users and also while the user has not loaded
                            // yet.
                            LoginHelper.popBackToBeforeLogin(navController)
                        }
                    }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
                    content = bindPhoneSuccessOkText
                )
            }

        }

    }
}
