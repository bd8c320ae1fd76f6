package com.mivetec.hub.screen.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.mivetec.hub.BackButtonLight
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubProfileTextStyles

// The gender picker page: its app bar, the two avatar choices with their
// selection marks, and the save button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GenderPageContent(
    title: String,
    controller: NavController,
    selectedGender: MutableIntState,
    maleText: String,
    femaleText: String,
    onSave: () -> Unit,
    isSubmitting: Boolean
) {
    CenterAlignedTopAppBar(
        title = { Text(text = title, color = MaterialTheme.colorScheme.onBackground) },
        modifier = Modifier.statusBarsPadding(),
        navigationIcon = { BackButtonLight(controller, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f)) },
        actions = { },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(70.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 30.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ){
            Column(
                modifier = Modifier
                    .clickable { selectedGender.intValue = 1 },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tool_img_boy_big_def),
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .drawWithCache {
                            onDrawWithContent {
                                // Draw the image first so the dimming circle lands on top of it.
                                // Swapping the order would hide the overlay under the avatar.
                                drawContent()
                                // Dim the avatar unless it is the selected one
                                if (selectedGender.intValue != 1) {
                                    drawCircle(
                                        color = Color.Black.copy(alpha = 0.5f),
                                        radius = size.width / 2
                                    )
                                }
                            }
                        }
                )
                Text(
                    text = if (selectedGender.intValue == 1) maleText else "",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = HubProfileTextStyles.formRowValue14
                )
            }
            Column(
                modifier = Modifier
                    .clickable { selectedGender.intValue = 2 },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.tool_img_girl_big_def),
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .drawWithCache {
                            onDrawWithContent {
                                drawContent()
                                // Dim the avatar unless it is the selected one
                                if (selectedGender.intValue != 2) {
                                    drawCircle(
                                        color = Color.Black.copy(alpha = 0.5f),
                                        radius = size.width / 2
                                    )
                                }
                            }
                        }
                )
                Text(
                    text = if (selectedGender.intValue == 2) femaleText else "",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = HubProfileTextStyles.formRowValue14
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(0.8f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(8.dp)
            ) {
                Text(
                    text = stringResource(R.string.hub_user_profile_editor_save),
                    style = HubProfileTextStyles.formButtonLabel16
                )
            }
        }
    }
}
