/*
 * Draws a headphone play-mode card in which a stretched background, a title, a decorative line
 * image and two toggle buttons (music and game) are placed with constraints. The card keeps no
 * state of its own: the caller passes the current `mode`, which sets both which button is checked
 * and which icon each button shows. Tapping an unchecked button reports the new mode through
 * `onModeChanged`, and the caller must pass that mode back in for the card to change.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import com.mivetec.core.model.PlayMode
import com.mivetec.hub.R

/**
 * Only a mode of MUSIC or GAME marks a button as checked; for any other `PlayMode` value both
 * buttons stay unchecked and show their default icons.
 */
@Composable
fun HeadPhonesModeCard(
    modifier: Modifier,
    mode: PlayMode,
    onModeChanged: (PlayMode) -> Unit
) {
        ConstraintLayout(
            modifier = modifier,
        ) {
            // The decoration is the anchor for both buttons, so its constraints decide where the
            // buttons sit.
            val (title, background, decorate, musicButton, gameButton) = createRefs()
            // FillBounds stretches the background to the card's size without keeping its aspect
            // ratio, so the card's modifier alone sets its shape.
            Image(
                modifier = Modifier
                    .fillMaxSize()
                    .constrainAs(background) {
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                    },
                painter = painterResource(id = R.drawable.con_list_bg2),
                contentScale = ContentScale.FillBounds,
                contentDescription = null
            )
            Text(
                modifier = Modifier
                    .constrainAs(title) {
                        top.linkTo(parent.top, margin = 16.dp)
                        start.linkTo(parent.start, margin = 16.dp)
                    },
                text = stringResource(id = R.string.headphone_mode),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            // The decoration is 18.75% of the available width and 2.5 times wider than tall; at
            // 320dp that is 60dp by 24dp. It is centred across the card and vertically between the
            // title and the bottom edge.
            Image(
                modifier = Modifier
                    .fillMaxWidth(0.1875f)
                    .aspectRatio(2.5f)
                    .constrainAs(decorate) {
                        top.linkTo(title.bottom)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    },
                painter = painterResource(id = R.drawable.con_icon_line_decorate),
                contentScale = ContentScale.FillBounds,
                contentDescription = null
            )

            // Each button is a square a quarter of the available width (80dp at 320dp), centred
            // between the card's start and the decoration's start, and vertically on the
            // decoration.
            IconToggleButton(
                modifier = Modifier
                    .fillMaxWidth(0.25f)
                    .aspectRatio(1.0f)
                    .constrainAs(musicButton) {
                        start.linkTo(parent.start)
                        end.linkTo(decorate.start)
                        top.linkTo(decorate.top)
                        bottom.linkTo(decorate.bottom)
                    },
                checked = mode == PlayMode.MUSIC,
                onCheckedChange = {
                    if (it) {
                        onModeChanged(PlayMode.MUSIC)
                    }
                },
                content = {
                    Icon(
                        modifier = Modifier.fillMaxSize(),
                        painter = painterResource(
                            id =
                            if (mode == PlayMode.MUSIC) R.drawable.con_btn_music_selecte
                            else R.drawable.con_btn_music_def
                        ),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                }
            )
            // Mirrors the music button, centred between the decoration's end and the card's end.
            IconToggleButton(
                modifier = Modifier
                    .fillMaxWidth(0.25f)
                    .aspectRatio(1.0f)
                    .constrainAs(gameButton) {
                        end.linkTo(parent.end)
                        start.linkTo(decorate.end)
                        top.linkTo(decorate.top)
                        bottom.linkTo(decorate.bottom)
                    },
                checked = mode == PlayMode.GAME,
                onCheckedChange = {
                    if (it) {
                        // Only the switch to GAME is reported; the checked look follows once the
                        // caller passes GAME back as `mode`.
                        onModeChanged(PlayMode.GAME)
                    }
                },
                content = {
                    Icon(
                        modifier = Modifier.fillMaxSize(),
                        painter = painterResource(
                            id =
                            if (mode == PlayMode.GAME) R.drawable.con_btn_game_selecte
                            else R.drawable.con_btn_game_def
                        ),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                }
            )
        }
}
