package com.mivetec.hub.screen.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.model.User
import com.mivetec.hub.ui.conpenont.MyCard
import com.mivetec.hub.ui.theme.HubMemberTextStyles

// Header card for users who are not members; colours follow the surface brightness.
@Composable
internal fun NonVipHeaderCard(
    nickname: String,
    avatarUrl: String,
    onTapProfile: () -> Unit,
) {
    // A surface luminance below 0.5 counts as a dark theme here, and then the card takes the dark
    // background with white name text; a light surface gets the white card with dark text.
    val membersLight = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val nvBg = if (membersLight) Color(0xFF171A20) else Color.White
    val nvName = if (membersLight) Color.White else Color(0xFF171A20)
    val nvHint = if (membersLight) Color(0xFFAAB0BD) else Color(0xFF7A8497)
    // A height of 108 dp minus 14 dp vertical padding on each side leaves exactly 80 dp, the
    // avatar circle's size.
    MyCard(
        modifier = Modifier.height(108.dp),
        onTap = onTapProfile,
        color = nvBg,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 74 dp image inside this 80 dp white circle leaves a 3 dp white ring around the
            // avatar.
            Box(
                modifier = Modifier.size(80.dp).clip(CircleShape).background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // An empty or whitespace-only URL shows the bundled default picture instead of
                // starting a load.
                if (avatarUrl.isBlank()) {
                    Image(
                        painter = painterResource(R.drawable.tool_img_boy_big_def),
                        contentDescription = null,
                        modifier = Modifier.size(74.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(74.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column whatever width remains after the 80 dp avatar, the 12
            // dp gap and 32 dp of horizontal padding.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = nickname,
                    color = nvName,
                    style = HubMemberTextStyles.planName,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.non_vip_header_hint),
                    color = nvHint,
                    style = HubMemberTextStyles.openHeaderHint,
                )
            }
        }
    }
}

private fun setUserValue(state: MutableState<User?>, value: User?) { state.value = value }

private fun setStringValue(state: MutableState<String?>, value: String?) { state.value = value }
