/*
 * Composables for the user settings screens. SetGender shows a header and two radio rows for
 * picking gender, stored under the "gender" key in the "UserInfo" shared preferences. It first
 * shows the stored preference value, then, once its launched effect runs, switches to the sex
 * loaded through UserStore. Each tap updates the selection, saves it with a commit inside a
 * coroutine and shows a toast; a saving flag blocks further taps until that write ends. ItemRows
 * draws one titled setting row that gets an arrow only when it has a click handler.
 */
package com.mivetec.hub.screen.user

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import kotlinx.coroutines.launch

@Composable
fun SetGender(controller: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sp = remember { context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE) }
    // Starts from the saved preference, or 1 when the key is absent. This value shows only until
    // the effect below replaces it. Value 1 selects the male row and value 2 selects the female
    // row.
    val gender = remember { mutableIntStateOf(sp.getInt("gender", 1)) }
    val title = stringResource(R.string.set_gender)
    val male = stringResource(R.string.i_am_male)
    val female = stringResource(R.string.i_am_female)
    val msgOk = stringResource(R.string.operation_success)
    val msgFail = stringResource(R.string.operation_failed)
    // While this is true, both gender rows ignore taps, so two preference writes never overlap.
    val saving = remember { mutableStateOf(false) }
    val me = remember { mutableStateOf<com.mivetec.hub.model.User?>(null) }
    // Load the stored user; a missing user or an unset gender (0) falls back to 1.
    LaunchedEffect(Unit) {
        me.value = UserStore.getUserInfo(context)
        gender.intValue = me.value?.sex ?: 1
        if (gender.intValue == 0) gender.intValue = 1
    }
    // The content sits inside the shared dark background with a back control wired to the given
    // controller.
    ColumnBackgroundDark(showBack = true, navController = controller, title = "my") {
        GradientContainer(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(bottom = 10.dp)) {
            // A null onClick and empty trailing content make this a plain heading that does
            // nothing when tapped.
            SettingRow(label = title, onClick = null) {}
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant, thickness = 1.dp, modifier = Modifier.padding(start = 15.dp, end = 15.dp))
        GradientContainer(shape = RoundedCornerShape(10.dp), modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(top = 10.dp)) {
            Column(modifier = Modifier.fillMaxWidth()) {
                InputItemRows {
                    // The state is set before the write, so the radio button moves at once and
                    // stays selected even when commit returns false; only the toast differs. The
                    // finally block clears saving even if commit throws. The RadioButton's own
                    // onClick is empty, so only a tap on the row changes the choice. The write
                    // goes only to the "gender" preference key.
                    SettingGenderRows(label = male, subInput = gender.intValue == 1, onClick = { if (!saving.value) { gender.intValue = 1; saving.value = true; scope.launch { try { val ok = sp.edit().putInt("gender", 1).commit(); if (ok) { Toast.makeText(context, msgOk, Toast.LENGTH_SHORT).show() } else { Toast.makeText(context, msgFail, Toast.LENGTH_SHORT).show() } } finally { saving.value = false } } } }) { RadioButton(selected = gender.intValue == 1, onClick = {}) }
                    // Same flow as the male row, but it selects and stores 2.
                    SettingGenderRows(label = female, subInput = gender.intValue == 2, onClick = { if (!saving.value) { gender.intValue = 2; saving.value = true; scope.launch { try { val ok = sp.edit().putInt("gender", 2).commit(); if (ok) { Toast.makeText(context, msgOk, Toast.LENGTH_SHORT).show() } else { Toast.makeText(context, msgFail, Toast.LENGTH_SHORT).show() } } finally { saving.value = false } } } }) { RadioButton(selected = gender.intValue == 2, onClick = {}) }
                }
            }
        }
    }
}

/**
 * Draws a full-width container with rounded top corners and square bottom corners, with 10dp of
 * space below it, holding one SettingRow labelled with title.
 */
@Composable
fun ItemRows(title: String, showBack: Boolean, onClick: (() -> Unit)?) {
    GradientContainer(
        shape = if (showBack) {
            RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
                bottomStart = 0.dp,
                bottomEnd = 0.dp
            )
        } else {
            RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
                bottomStart = 0.dp,
                bottomEnd = 0.dp
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(bottom = 10.dp)
    ) {
        SettingRow(
            label = title,
            onClick = onClick
        ) {
            // The arrow appears only when onClick is not null, which marks the row as one that
            // leads somewhere. Its content description is empty, so it has no spoken label.
            if (onClick != null) {
                Icon(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .size(15.dp),
                    painter = painterResource(id = R.mipmap.right_arrow),
                    contentDescription = "",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
