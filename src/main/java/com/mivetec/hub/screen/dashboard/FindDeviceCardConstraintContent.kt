/*
 * Lays out the find-device card inside a ConstraintLayout: title and tip text at the top, left,
 * right and case earphone images with a play/stop button over each, and a caution row at the
 * bottom. The left and right buttons take their state from the caller and report a requested
 * change through onLeftChange/onRightChange and onAction. The case button keeps its own remembered
 * flag. Almost every position hangs off the right earphone image, so moving that one changes the
 * whole button grid.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.mivetec.core.message.FindAction
import com.mivetec.hub.R

/**
 * FindDeviceCard 的 Constraint 内容 Composable
 *
 * The card variant's content inside ConstraintLayout. Each play/stop button flips its own flag and
 * reports the new value, so a stop icon always sends a stop. The case flag lives here.
 */
@Composable
internal fun ConstraintLayoutScope.cardConstraintContent(
    switchString: Boolean,
    onAction: (FindAction, Boolean) -> Unit,
    leftValue: Boolean,
    onLeftChange: (Boolean) -> Unit,
    rightValue: Boolean,
    onRightChange: (Boolean) -> Unit,
) {
    // remember has no key, so switchString only seeds the flag on first composition; later changes
    // to switchString are not picked up while this composable stays in the composition.
    val boxState = remember { mutableStateOf(switchString) }
    // Each of the nine refs is bound by exactly one constrainAs below; the destructuring order
    // only names them and has no effect on placement.
    val (
        titleRef,
        subtitleRef,
        earphoneLeftRef,
        earphoneRightRef,
        earphoneBottomRef,
        buttonLeftRef,
        buttonRightRef,
        buttonBoxRef,
        acrossPocketRef,
    ) = createRefs()

    val titleText = stringResource(R.string.find_device)
    Text(
        text = titleText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.constrainAs(titleRef) {
            top.linkTo(parent.top)
            centerHorizontallyTo(parent)
        }
    )

    val subtitleText = stringResource(R.string.find_device_tip)
    // Capped at two lines and 75% of the parent width, and anchored under the title, so a long
    // translation wraps instead of widening the card.
    Text(
        text = subtitleText,
        fontSize = 14.sp,
        fontWeight = FontWeight.W400,
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
        maxLines = 2,
        modifier = Modifier
            .fillMaxWidth(0.75f)
            .constrainAs(subtitleRef) {
                top.linkTo(titleRef.bottom)
                centerHorizontallyTo(parent)
            }
    )

    val rightIcon = painterResource(id = R.drawable.con_icon_seek_earphone_r)
    // Anchor of the grid: the left image copies its top, the bottom image sits under it, and the
    // right button centres on it.
    Image(
        painter = rightIcon,
        contentDescription = null,
        modifier = Modifier
            .size(24.dp)
            .constrainAs(earphoneRightRef) {
                top.linkTo(subtitleRef.bottom)
                end.linkTo(parent.end)
            },
        contentScale = ContentScale.FillBounds
    )
    val leftIcon = painterResource(id = R.drawable.con_icon_seek_earphone_l)
    // Sharing the right image's top puts both earphone images on one row at opposite edges of the
    // parent.
    Image(
        painter = leftIcon,
        contentDescription = null,
        modifier = Modifier
            .size(24.dp)
            .constrainAs(earphoneLeftRef) {
                top.linkTo(earphoneRightRef.top)
                start.linkTo(parent.start)
            },
        contentScale = ContentScale.FillBounds
    )
    val bottomIcon = painterResource(id = R.drawable.con_icon_seek_earphone_b)
    Image(
        painter = bottomIcon,
        contentDescription = null,
        modifier = Modifier
            .size(24.dp)
            .constrainAs(earphoneBottomRef) {
                top.linkTo(earphoneRightRef.bottom)
                centerHorizontallyTo(parent)
            },
        contentScale = ContentScale.FillBounds
    )

    // The icon follows the caller's value: true shows stop and false shows play, so it only
    // changes once the parent feeds the new value back.
    val buttonRightIcon = painterResource(
        id = if (rightValue) {
            R.drawable.stop_circle_fill
        } else {
            R.drawable.con_icon_seek_play
        }
    )
    Image(
        painter = buttonRightIcon,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .clickable { onRightChange(!rightValue); onAction(FindAction.RIGHT, !rightValue) }
            .size(52.dp)
            .constrainAs(buttonRightRef) {
                centerTo(earphoneRightRef)
            },
        contentScale = ContentScale.FillBounds
    )
    val buttonLeftIcon = painterResource(
        id = if (leftValue) {
            R.drawable.stop_circle_fill
        } else {
            R.drawable.con_icon_seek_play
        }
    )
    Image(
        painter = buttonLeftIcon,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .clickable { onLeftChange(!leftValue); onAction(FindAction.LEFT, !leftValue) }
            .size(52.dp)
            .constrainAs(buttonLeftRef) {
                // Aligning to the right button's top rather than the left image keeps both 52dp
                // buttons on the same row.
                centerHorizontallyTo(earphoneLeftRef)
                top.linkTo(buttonRightRef.top)
            },
        contentScale = ContentScale.FillBounds
    )
    val buttonBoxIcon = painterResource(
        id = if (boxState.value) {
            R.drawable.stop_circle_fill
        } else {
            R.drawable.con_icon_seek_play
        }
    )
    Image(
        painter = buttonBoxIcon,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .clickable { boxState.value = !boxState.value; onAction(FindAction.BOX, boxState.value) }
            .size(52.dp)
            .constrainAs(buttonBoxRef) {
                centerHorizontallyTo(earphoneBottomRef)
                // The case button is placed under the right button, not under the bottom image, so
                // its row follows the button row directly.
                top.linkTo(buttonRightRef.bottom)
            },
        contentScale = ContentScale.FillBounds
    )

    // The padding comes after constrainAs, so the 16dp is inside the row's constrained bounds and
    // leaves space under the caution text at the card's bottom.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth(0.764f)
            .constrainAs(acrossPocketRef) {
                top.linkTo(buttonBoxRef.bottom)
                centerHorizontallyTo(parent)
            }
            .padding(bottom = 16.dp)
    ) {
        Icon(
            painter = painterResource(R.drawable.con_icon_notion),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(4.dp))
        val acrossPocketText = stringResource(R.string.find_device_caution)
        Text(
            text = acrossPocketText,
            fontSize = 12.sp,
            fontWeight = FontWeight.W400,
            lineHeight = 13.sp,
            maxLines = 2,
        )
    }
}
