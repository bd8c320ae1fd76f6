/*
 * Draws a dashboard strip holding two equal cards, all sized from the device's smallest screen
 * width. On the left, HeadPhonesModeCard gets the PlayMode passed in by the caller, and its
 * changes go to viewModel.onHeadPhonesMode. On the right, a tappable MyCard opens the "DIAL"
 * route. MyCard puts a title row with an arrow at the top, then a thumbnail held vertically
 * centred by two weighted spacers.
 */
package com.mivetec.hub.screen.dashboard

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.mivetec.core.model.PlayMode
import com.mivetec.hub.R

@Composable
fun ColumnScope.ImageAndEqualizerContent(
    viewModel: DashboardViewModel,
    headphonesPlayMode:PlayMode,
    navController: NavController
) {
    val configuration = LocalConfiguration.current
    // Sizes scale against a 375dp reference width, so a 375dp device gets a 335x104dp strip with
    // 160dp cards and a 15dp gap between them. A 411dp device gets about 367x114dp with 175dp
    // cards. Using the smallest width keeps the sizes the same on rotation.
    val width = configuration.smallestScreenWidthDp.dp *335f/375f
    val height = configuration.smallestScreenWidthDp.dp *104f/375f
    val cardWidth = configuration.smallestScreenWidthDp.dp *160f/375f
    Box(modifier = Modifier
        .size(width, height)
        .align(Alignment.CenterHorizontally)
        , contentAlignment = Alignment.TopStart
    ) {
        // 左边：耳机模式切换
        HeadPhonesModeCard(
            modifier = Modifier
                .size(cardWidth, height)
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(16)),
            mode = headphonesPlayMode,
            onModeChanged = {
                viewModel.onHeadPhonesMode(it)
            }
        )
        // Clip comes before clickable, so the touch ripple follows the rounded corners.
        MyCard(
            modifier = Modifier
                .size(cardWidth, height)
                .align(Alignment.CenterEnd)
                .clip(RoundedCornerShape(16))
                .clickable{
                    // navigate throws if no destination is registered under this exact route
                    // string.
                    navController.navigate("DIAL")
                },
            title = R.string.ai_dial,
            thumb =  R.drawable.ic_image_thumb,
        )
    }
}

@Composable
private fun MyCard(modifier: Modifier, title:Int, @DrawableRes thumb:Int){
    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // padding(16, 16, 16) sets start, top and end; the bottom stays 0.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp,16.dp,16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
           // weight(1f) makes the text take all the remaining width, which pushes the arrow to the
           // end.
           Text(text = stringResource(id = title),
               modifier = Modifier.weight(1f),
               fontSize = 16.sp, fontWeight = FontWeight.Medium
           )
            Icon(painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        // This spacer and the one after the image split the leftover height equally.
        Spacer(modifier = Modifier.weight(1f))
       // Padding shrinks the width first, so in a 160dp card the image is (160-16)*0.475 ≈ 68dp
       // wide and 68/2.1 ≈ 33dp tall, stretched to fill.
       Image(painter = painterResource(id = thumb),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 16.dp)
                .fillMaxWidth(0.475f)
                .aspectRatio(2.1f),
            contentScale = ContentScale.FillBounds
        )
        Spacer(modifier = Modifier.weight(1f))
    }
}
