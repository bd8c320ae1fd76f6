package com.mivetec.hub.screen.user

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mivetec.hub.ui.conpenont.MyCard

// 会员头部卡片。
@Composable
fun VipHeaderCard(
    nickname: String,
    avatarUrl: String,
    bottomText: String,
    onTapProfile: () -> Unit,
    topSubtitleText: String? = null,
    actionText: String? = null,
    onActionTap: (() -> Unit)? = null,
    avatarOuterSize: Dp = 80.dp,
    avatarInnerSize: Dp = 74.dp,
    avatarStartPadding: Dp = 24.dp,
    avatarTopPadding: Dp = 24.dp,
    leftSectionWidth: Dp = 120.dp,
    nameTopPadding: Dp = 30.dp,
    nameFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.openHeaderName.fontSize,
    bottomPadding: Dp = 40.dp,
    bottomTextStartFromCard: Dp? = null,
    rightReservedWidth: Dp = 50.dp,
    topSubtitleColor: Color = Color.White.copy(alpha = 0.92f),
    topSubtitleFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.openHeaderHint.fontSize,
    nameBackgroundColor: Color = Color.Transparent,
    topSubtitleBackgroundColor: Color = Color.Transparent,
    bottomTextBackgroundColor: Color = Color.Transparent,
    topSubtitleTopGap: Dp = 4.dp,
    bottomStartPadding: Dp = 0.dp,
    actionButtonWidth: Dp = 82.dp,
    actionButtonHeight: Dp = 26.dp,
    actionEndPadding: Dp = 19.dp,
    actionBottomPadding: Dp = 17.dp,
    actionFontSize: androidx.compose.ui.unit.TextUnit = com.mivetec.hub.ui.theme.HubMemberTextStyles.labelBold14.fontSize,
    cardHeight: Dp = 128.dp
) {
    // The whole card is the tap target and sends every tap to onTapProfile. It is given a
    // transparent background color, so the card adds no fill of its own over what sits behind it.
    MyCard(
        modifier = Modifier,
        onTap = onTapProfile,
        color = Color.Transparent,
    ) {
        vipHeaderCardContent(
            vipHeaderHeight = cardHeight,
            vipFooterStartPadding = bottomTextStartFromCard,
            vipTag = actionText,
            vipTagWidth = actionButtonWidth.value,
            vipTagTitleGap = actionEndPadding.value,
            vipContentBottomPadding = bottomPadding,
            vipHeaderLeftColumnWidth = leftSectionWidth,
            vipHeaderRightColumnWidth = rightReservedWidth,
            vipAvatarStartPadding = avatarStartPadding,
            vipAvatarTopPadding = avatarTopPadding,
            vipAvatarFrameSize = avatarOuterSize,
            vipAvatarUrl = avatarUrl,
            vipAvatarSize = avatarInnerSize,
            vipContentStartPadding = bottomStartPadding,
            vipContentTopPadding = nameTopPadding,
            vipTagColor = bottomTextBackgroundColor,
            vipNickname = bottomText,
            onVipClick = onActionTap ?: {},
            vipTitleTextSize = nameFontSize.value.dp,
            vipSubtitleTextSize = topSubtitleFontSize.value.dp,
            vipSubtitle = topSubtitleText.orEmpty(),
            vipTitleSubtitleSpacing = topSubtitleTopGap,
            vipTitleColor = nameBackgroundColor,
            vipSubtitleColor = topSubtitleColor,
            vipFooterBoxColor = topSubtitleBackgroundColor,
            vipFooterBorderColor = Color.Transparent,
            vipFooterText = nickname,
            vipFooterTextColor = Color.White,
            vipFooterBackground = Color.Transparent,
            vipActionBottomPadding = actionBottomPadding,
            vipActionHeight = actionButtonHeight,
            vipActionFontSize = actionFontSize,
        )
    }
}
