/*
 * Draws a rounded header card in Compose as layers stacked in one clipped Box. From back to front
 * these are a painted gradient, a decorative vector pushed past the top-end corner, a three-column
 * Row and, when a start padding is given, a one-line caption along the bottom. In the Row, a
 * fixed-width left column holds the round avatar and a weighted middle column forwards most of the
 * parameters to vipHeaderCardBoxContent. A fixed-width right column stays empty.
 * vipFooterStartPadding both switches the caption on and sets its start inset, and it is also
 * passed on to vipHeaderCardBoxContent as topPadding.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles

// Draws the content of the VipHeaderCard: a gradient backdrop, a decorative vector, a round
// avatar, the details column and an optional caption along the bottom edge.
@Composable
private fun vipHeaderCardContent(vipHeaderHeight: Dp, vipFooterStartPadding: Dp?, vipTag: String?, vipTagWidth: Float, vipTagTitleGap: Float, vipContentBottomPadding: Dp, vipHeaderLeftColumnWidth: Dp, vipHeaderRightColumnWidth: Dp, vipAvatarStartPadding: Dp, vipAvatarTopPadding: Dp, vipAvatarFrameSize: Dp, vipAvatarUrl: String, vipAvatarSize: Dp, vipContentStartPadding: Dp, vipContentTopPadding: Dp, vipTagColor: Color, vipNickname: String, onVipClick: () -> Unit, vipTitleTextSize: Dp, vipSubtitleTextSize: Dp, vipSubtitle: String, vipTitleSubtitleSpacing: Dp, vipTitleColor: Color, vipSubtitleColor: Color, vipFooterBoxColor: Color, vipFooterBorderColor: Color, vipFooterText: String, vipFooterTextColor: Color, vipFooterBackground: Color) {
    // The 18dp rounded clip on this outer Box trims every layer inside it, including the gradient
    // corners and the part of the vector that is offset outside the card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(vipHeaderHeight)
            .clip(RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Canvas fills the whole card, and its two rects paint in call order, so the second
        // one lies over the first.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color(0xFF639AF0),
                        Color(0xFF007BFF),
                    ),
                ),
            )
            // This white sheen fades to transparent at 48% of the card width. On a card 360px
            // wide, for example, it ends at x = 172.8px, and the base gradient alone shows from
            // there to the right edge.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.14f), Color.Transparent),
                    startX = 0f,
                    endX = size.width * 0.48f,
                ),
            )
        }

        // The vector is aligned TopEnd and then shifted 26dp right and 10dp up. Part of the 179 by
        // 153dp image therefore lies beyond the card and is cut off by the outer clip.
        Image(
            painter = painterResource(id = R.drawable.ic_vector),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(
                    x = 26.dp,
                    y = (-10).dp,
                )
                .size(179.dp, 153.dp),
            contentScale = ContentScale.Fit,
        )

        // The left and right columns take fixed widths, and weight(1f) gives the middle column
        // whatever width is left between them.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .width(vipHeaderLeftColumnWidth)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Padding comes before size, so the inset sits outside the circle and the frame
                // itself is exactly vipAvatarFrameSize. The white background shows as a ring when
                // the avatar is smaller than the frame: a 64dp frame around a 56dp avatar leaves a
                // 4dp ring on each side.
                Box(
                    modifier = Modifier
                        .padding(
                            start = vipAvatarStartPadding,
                            top = vipAvatarTopPadding,
                        )
                        .size(vipAvatarFrameSize)
                        .clip(CircleShape)
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // isBlank counts both empty and whitespace-only URLs as missing, and in that
                    // case the bundled default drawable is shown instead of a network load.
                    if (vipAvatarUrl.isBlank()) {
                        Image(
                            painter = painterResource(id = R.drawable.tool_img_boy_big_def),
                            contentDescription = null,
                            modifier = Modifier
                                .size(vipAvatarSize)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Coil loads the URL asynchronously. Crop fills the whole avatar square
                        // before the circle clip is applied.
                        AsyncImage(
                            model = vipAvatarUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .size(vipAvatarSize)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            // The weighted column stretches to full height, and vipHeaderCardBoxContent runs
            // inside this BoxWithConstraints scope.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // Parameters are renamed on the way through. vipFooterStartPadding arrives as
                // topPadding, and the Float values vipTagWidth and vipTagTitleGap arrive as
                // tagWidth and tagGap.
                vipHeaderCardBoxContent(
                    contentStart = vipContentStartPadding,
                    topPadding = vipFooterStartPadding,
                    contentTop = vipContentTopPadding,
                    bottomPadding = vipContentBottomPadding,
                    tag = vipTag,
                    tagColor = vipTagColor,
                    nickname = vipNickname,
                    onClick = onVipClick,
                    tagGap = vipTagTitleGap,
                    titleSize = vipTitleTextSize,
                    tagWidth = vipTagWidth,
                    subtitleSize = vipSubtitleTextSize,
                    subtitle = vipSubtitle,
                    subtitleGap = vipTitleSubtitleSpacing,
                    titleColor = vipTitleColor,
                    subtitleColor = vipSubtitleColor,
                    boxColor = vipFooterBoxColor,
                    borderColor = vipFooterBorderColor,
                    footer = vipFooterText,
                    footerColor = vipFooterTextColor,
                    footerBackground = vipFooterBackground,
                )
            }

            // This box draws nothing and only takes vipHeaderRightColumnWidth from the right side
            // of the Row, which narrows the middle column by the same amount.
            Box(
                modifier = Modifier
                    .width(vipHeaderRightColumnWidth)
                    .fillMaxHeight(),
            )
        }

        // A null padding hides the caption. The end inset converts the Float tag width and gap to
        // dp and adds 8dp: a width of 48 and a gap of 6 give 62dp. With a null or blank tag the
        // end inset is a flat 20dp. The bottom inset reuses vipContentBottomPadding.
        if (vipFooterStartPadding != null) {
            // Leave room on the right for the tag when one is shown.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .padding(
                        start = vipFooterStartPadding,
                        end = if (!vipTag.isNullOrBlank()) (vipTagWidth + vipTagTitleGap).dp + 8.dp else 20.dp,
                        bottom = vipContentBottomPadding,
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The caption shows the nickname on a vipTagColor background that covers only the
                // text's own bounds. It is limited to one line and ends with an ellipsis when the
                // text reaches the end padding.
                Text(
                    text = vipNickname,
                    modifier = Modifier.background(vipTagColor),
                    color = Color.White.copy(alpha = 0.92f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start,
                    style = HubMemberTextStyles.caption,
                )
            }
        }
    }
}
