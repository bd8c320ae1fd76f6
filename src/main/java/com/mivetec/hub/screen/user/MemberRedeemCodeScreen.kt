/*
 * A Compose screen where the user types a membership redeem code, submits it to the server, and
 * reads the redeem rules shown below a dashed divider. The text field writes into the code state.
 * The button trims that value, rejects empty input, then launches a coroutine that sends the code
 * as JSON through Service.membershipRedeem. On a 200 reply it refreshes the user info through
 * UserStore and pops the back stack. The submitting flag is shared by the click handler, the
 * button's enabled state and its label, and the finally block clears it on every path.
 */
package com.mivetec.hub.screen.user

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.mivetec.hub.BackButton
import com.mivetec.hub.R
import com.mivetec.hub.log.AppLogUtils
import com.mivetec.hub.model.UserStore
import com.mivetec.hub.network.Service
import com.mivetec.hub.ui.conpenont.ColumnBackgroundDark
import com.mivetec.hub.ui.conpenont.MyCard
import kotlinx.coroutines.launch

/**
 * Takes only the NavController, which is used for the back button, the background wrapper and the
 * pop after a successful redeem.
 */
@Composable
fun MemberRedeemCodeScreen(navController: NavController) {
    // The context is captured by the coroutine below for toasts, string lookups and the network
    // and user store calls.
    val context = LocalContext.current
    // This scope belongs to the composition, so leaving the screen cancels an in-flight request;
    // finally still runs when that happens.
    val scope = rememberCoroutineScope()
    // Holds the raw field text, which is trimmed only at submit time; remember keeps it across
    // recompositions but not across configuration changes.
    var code by remember { mutableStateOf("") }
    // Blocks a second submit in two ways: the click handler returns early when it is set, and the
    // button is disabled while it is true.
    var submitting by remember { mutableStateOf(false) }
    // A background luminance above 0.5 selects the light palette, so white (1.0) gives light
    // colours and black (0.0) gives dark ones.
    val isLight = MaterialTheme.colorScheme.background.luminance() > 0.5f

    // Each colour below that has two values picks one by isLight; subText and accent stay the same
    // in both themes.
    val cardBg = if (isLight) Color(0xFFF6F7FA) else Color(0xFF171A20)
    val inputTextColor = if (isLight) Color(0xFF111418) else Color.White
    val subText = Color(0xFF7D8494)
    val borderColor = if (isLight) Color(0xFFD2D7E0) else Color(0xFF3A404C)
    // This is used to fill the two notch circles beside the divider, so they blend into the page
    // behind the card.
    val pageBg = MaterialTheme.colorScheme.background
    val labelColor = if (isLight) Color(0xFF5E6675) else Color(0xFF8C93A2)
    val accent = Color(0xFF1A73E8)

    ColumnBackgroundDark(navController = navController) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BackButton(navController)
                Text(
                    text = stringResource(id = R.string.member_redeem_code_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground
                )
                // Fixed 48dp trailing space after the title in the header row.
                Spacer(modifier = Modifier.size(48.dp))
            }

            // onTap is a no-op, so tapping the card does nothing.
            MyCard(
                modifier = Modifier.fillMaxWidth(),
                onTap = {},
                color = cardBg
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 18.dp)
                ) {
                    Spacer(modifier = Modifier.height(46.dp))
                    // Each keystroke replaces the code state unchanged; leading and trailing
                    // spaces are kept until submit.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp)
                            .heightIn(min = 56.dp),
                        placeholder = {
                            Text(text = stringResource(id = R.string.redeem_code_hint), color = subText)
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFF1E90FF),
                            unfocusedBorderColor = Color(0xFF1E90FF),
                            focusedContainerColor = cardBg,
                            unfocusedContainerColor = cardBg,
                            cursorColor = Color(0xFF1E90FF),
                            focusedTextColor = inputTextColor,
                            unfocusedTextColor = inputTextColor
                        )
                    )

                    Spacer(modifier = Modifier.height(24.dp))
                    Button(
                        onClick = {
                            if (submitting) return@Button
                            val inputCode = code.trim()
                            if (inputCode.isEmpty()) {
                                // Input that is only whitespace, such as "   ", trims to empty and
                                // gets this toast without any request or state change.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.redeem_code_empty),
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@Button
                            }
                            submitting = true
                            scope.launch {
                                try {
                                    // Builds a JSON object with the single key "code" from the
                                    // trimmed input, for example {"code":"ABC123"}.
                                    val requestBody = Gson().toJson(mapOf("code" to inputCode))
                                    AppLogUtils.d("MembershipRedeem", "request code=$inputCode")
                                    // Suspends for the network call; anything it throws is handled
                                    // by the catch block below.
                                    val body = Service.membershipRedeem(context, requestBody)
                                    AppLogUtils.d(
                                        "MembershipRedeem",
                                        "response code=${body.code}, msg=${body.msg}, data=${body.data}"
                                    )
                                    // Any code other than 200 is treated as a failure; the
                                    // server's msg is shown unless it is blank, in which case the
                                    // local failure text is used.
                                    if (body.code != 200) {
                                        Toast.makeText(
                                            context,
                                            body.msg.ifBlank { context.getString(R.string.redeem_failed) },
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        // Leaves the coroutine early without popping the screen;
                                        // finally still resets submitting, so the user can retry.
                                        return@launch
                                    }
                                    // Refreshes the stored user info after a successful redeem,
                                    // before the success toast and navigation.
                                    UserStore.getUserInfo(context = context)
                                    Toast.makeText(
                                        context,
                                        body.msg.ifBlank { context.getString(R.string.redeem_success) },
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Returns to the previous screen only on success; the failure
                                    // paths keep the user here.
                                    navController.popBackStack()
                                } catch (e: Exception) {
                                    // Any exception, from JSON building, the call or the refresh,
                                    // is logged by message and reported with the generic failure
                                    // toast.
                                    AppLogUtils.d("MembershipRedeem", "exception=${e.message}")
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.redeem_failed),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } finally {
                                    // Runs after success, the non-200 return and exceptions alike,
                                    // so the button is re-enabled in every case.
                                    submitting = false
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp)
                            .height(48.dp),
                        enabled = !submitting,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accent,
                            contentColor = Color.White
                        ),
                        border = BorderStroke(0.dp, Color.Transparent)
                    ) {
                        // The label follows submitting, switching to the submitting text while a
                        // request is pending.
                        Text(stringResource(id = if (submitting) R.string.redeem_submitting else R.string.confirm))
                    }

                    Spacer(modifier = Modifier.height(60.dp))
                    // A 24dp strip that stacks the dashed line and two round notches, giving a
                    // ticket-style divider between the form and the rules.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .height(24.dp)
                    ) {
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.Center)
                        ) {
                            // Vertical middle of the canvas, so the line runs through the centre
                            // of the strip.
                            val y = size.height / 2
                            // Dashes are 10px on and 10px off with no phase shift; the stroke
                            // width converts 1dp to pixels for the current density.
                            drawLine(
                                color = borderColor,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
                            )
                        }
                        // The 18dp circle is offset 25dp left, so it spans -25dp to -7dp and its
                        // centre sits 16dp left of the column start, matching the column's 16dp
                        // horizontal padding.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset(x = (-25).dp)
                                .size(18.dp)
                                .clip(RoundedCornerShape(50))
                                .background(pageBg)
                        )
                        // Mirror of the left notch: offset 25dp right from the end edge, so its
                        // centre lands 16dp beyond the column's padded edge.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .offset(x = 25.dp)
                                .size(18.dp)
                                .clip(RoundedCornerShape(50))
                                .background(pageBg)
                        )
                    }

                    // The rules heading uses onBackground colour, while the three rule lines below
                    // use the theme-dependent labelColor.
                    Text(
                        text = stringResource(id = R.string.redeem_rules_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The rules are three fixed string resources with 6dp gaps between them.
                    Text(
                        text = stringResource(id = R.string.redeem_rule_1),
                        color = labelColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(id = R.string.redeem_rule_2),
                        color = labelColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(id = R.string.redeem_rule_3),
                        color = labelColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
