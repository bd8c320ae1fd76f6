/*
 * Shows a modal confirmation dialog on a rounded card, with an optional title, a message, a
 * confirm button and a cancel button. Dismissal goes to the caller: the cancel button, a back
 * press and a tap outside all call onDismissRequest, and confirm calls onRequestEnable. The dialog
 * never hides itself, so the caller must stop composing it, usually by clearing a state flag in
 * those callbacks. The dark-theme flag changes only how the cancel button looks.
 */
package com.mivetec.hub.ui.conpenont

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.ExtendedTheme
import com.mivetec.hub.ui.theme.LocalExtendedColors
import com.mivetec.hub.ui.theme.LocalIsDarkTheme

/**
 * The default button labels come from string resources and are resolved during composition, so
 * they follow the current locale unless the caller passes its own text.
 */
@Composable
fun QysDialog(
    onDismissRequest: ()-> Unit,
    onRequestEnable: ()-> Unit,
    content: String,
    title: String = "",
    confirmButtonText: String = stringResource(R.string.about_confirm),
    cancelButtonText: String = stringResource(R.string.cancel),
    navController: NavController? = null,
)
{
    val context = LocalContext.current
    // This dark-theme flag comes from a composition local and selects between the two cancel
    // button styles further down.
    val isDarkTheme = LocalIsDarkTheme.current
    // The Dialog opens its own window; with default properties a back press or a tap outside runs
    // onDismissRequest.
    Dialog(
        onDismissRequest = onDismissRequest
    ) {
        // The card fills the width the dialog window allows, and its background comes from the
        // app's extended color set, not from the Material scheme.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = LocalExtendedColors.current.myCardBackground
        ) {
            // The two padding calls add up: 24dp on each side and 10dp at the top and bottom.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 10.dp,bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title is shown only when it is non-empty, so the default "" gives a dialog
                // with just the message.
                if (title.isNotEmpty()){
                    Text(
                        text = title,
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // The message is always shown and takes its size from the theme's titleMedium
                // style.
                Text(
                    text = content,
                    modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontWeight = FontWeight.Medium
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ){
                    // Confirm calls only onRequestEnable and never onDismissRequest, so closing
                    // the dialog after confirming is up to that callback.
                    Button(
                        onClick = onRequestEnable,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        // The label is fixed white, which works because the button uses the
                        // default filled container color.
                        Text(
                            text = confirmButtonText,
                            color = Color.White,
                            fontSize = MaterialTheme.typography.labelMedium.fontSize
                        )
                    }
                    // Both branches call the same dismiss callback and differ only in container,
                    // border and label colors.
                    if (isDarkTheme){
                        // In dark theme the container is cardButtonDefault at 80% alpha, and the
                        // label's own white color overrides the contentColor given here.
                        Button(
                            onClick = onDismissRequest,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ExtendedTheme.colors.cardButtonDefault.copy(alpha = 0.8f),
                                contentColor = MaterialTheme.colorScheme.secondaryContainer,
                            ),
                        ) {
                            Text(
                                text = cancelButtonText,
                                color = Color.White,
                                fontSize = MaterialTheme.typography.labelMedium.fontSize
                            )
                        }
                    }else{
                        // In light theme the button has a white fill and a 1dp primary-colored
                        // border. Because contentColor is also white, the label must set its own
                        // color to stay visible.
                        Button(
                            onClick = onDismissRequest,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color.White,
                            ),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                        ) {
                            // The primary color matches the border, so the label and outline read
                            // as a single outlined button.
                            Text(
                                text = cancelButtonText,
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = MaterialTheme.typography.labelMedium.fontSize
                            )
                        }
                    }
                }
            }
        }
    }
}
