/*
 * Builds the find-device card's contents inside a ConstraintLayout and acts as the composable
 * block the layout runs. Each composition marks the shared tracker, records the scope's helper
 * hash, resets the scope and creates nine references. It then places the title, tip, three
 * earphone images, three play/stop buttons and a caution row, each pinned by a remembered
 * constraint block keyed on the references it depends on. After composing, it compares the helper
 * hash with the recorded one and, only if it changed, schedules onHelpersChanged.
 */
package com.mivetec.hub.screen.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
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
import com.mivetec.hub.R

/**
 * Holds the three button states as MutableState fields, so reading them while composing recomposes
 * the card when they change; onAction is the only external callback the buttons use.
 */
internal class FindDeviceCardConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val onAction: (Boolean, AirPods.FindEarphone) -> Unit,
    private val rightStateDelegate: MutableState<Boolean>,
    private val leftStateDelegate: MutableState<Boolean>,
    private val boxStateDelegate: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Written at the start of every pass, before the scope is reset, so anything observing
        // contentTracker sees each composition of this content.
        contentTracker.value = Unit
        // Captured before reset and before any constraints are added, so the check at the end
        // compares this pass against the previous one.
        val helpersHashCode = scope.helpersHashCode
        // Clears the previous pass's scope state, so the references created below describe only
        // this pass.
        scope.reset()
        // Nine references are destructured, but their numbers do not follow screen order: ref4 is
        // the right earphone image, ref3 the left and ref5 the box.
        val (ref1, ref2, ref3, ref4, ref5, ref6, ref7, ref8, ref9) = scope.createRefs()
        Text(
            text = stringResource(R.string.find_device),
            modifier = with(scope) { Modifier.constrainAs(ref = ref1, constrainBlock = remember { FindDeviceCardConstrainCenter }) },
            color = Color.Unspecified,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // At 75% width, a 400dp-wide card gives a 300dp tip, centered and capped at two lines.
        Text(
            text = stringResource(R.string.find_device_tip),
            modifier = with(scope) { Modifier.fillMaxWidth(0.75f).constrainAs(ref = ref2, constrainBlock = remember(
                key1 = ref1
            ) { FindDeviceCardTipConstrain(ref1) }) },
            color = Color.Unspecified,
            fontSize = 14.sp,
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            maxLines = 2
        )
        // The right earphone image anchors the rest of the card: the other two images and the
        // right button are constrained to ref4.
        Image(
            painter = painterResource(id = R.drawable.con_icon_seek_earphone_r),
            modifier = with(scope) { Modifier.size(24.dp, 24.dp).constrainAs(ref = ref4, constrainBlock = remember(
                key1 = ref2
            ) { FindDeviceCardEarphoneRConstrain(ref2) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        Image(
            painter = painterResource(id = R.drawable.con_icon_seek_earphone_l),
            modifier = with(scope) { Modifier.size(24.dp, 24.dp).constrainAs(ref = ref3, constrainBlock = remember(
                key1 = ref4
            ) { FindDeviceCardEarphoneLConstrain(ref4) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        Image(
            painter = painterResource(id = R.drawable.con_icon_seek_earphone_b),
            modifier = with(scope) { Modifier.size(24.dp, 24.dp).constrainAs(ref = ref5, constrainBlock = remember(
                key1 = ref4
            ) { FindDeviceCardEarphoneBConstrain(ref4) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // True shows the stop icon and false the play icon. Clipping before clickable keeps the
        // click area circular. The toggle is remembered on onAction alone because the state
        // delegate is a fixed field.
        Image(
            painter = painterResource(id = if (rightStateDelegate.value) R.drawable.stop_circle_fill else R.drawable.con_icon_seek_play),
            modifier = with(scope) { Modifier.clip(
                    shape = CircleShape
                ).clickable(onClick = remember(
                    key1 = onAction
                ) { FindDeviceCardRightToggle(onAction, rightStateDelegate) }).size(52.dp, 52.dp).constrainAs(ref = ref7, constrainBlock = remember(
                key1 = ref4
            ) { FindDeviceCardRightConstrain(ref4) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // The left button is placed from two anchors, its earphone image (ref3) and the right
        // button (ref7), so moving the right button also moves this one.
        Image(
            painter = painterResource(id = if (leftStateDelegate.value) R.drawable.stop_circle_fill else R.drawable.con_icon_seek_play),
            modifier = with(scope) { Modifier.clip(
                    shape = CircleShape
                ).clickable(onClick = remember(
                    key1 = onAction
                ) { FindDeviceCardLeftToggle(onAction, leftStateDelegate) }).size(52.dp, 52.dp).constrainAs(ref = ref6, constrainBlock = remember(
                key1 = ref3, key2 = ref7
            ) { FindDeviceCardLeftConstrain(ref3, ref7) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // Like the left button, but anchored to the box image (ref5) and the right button (ref7).
        Image(
            painter = painterResource(id = if (boxStateDelegate.value) R.drawable.stop_circle_fill else R.drawable.con_icon_seek_play),
            modifier = with(scope) { Modifier.clip(
                    shape = CircleShape
                ).clickable(onClick = remember(
                    key1 = onAction
                ) { FindDeviceCardBoxToggle(onAction, boxStateDelegate) }).size(52.dp, 52.dp).constrainAs(ref = ref8, constrainBlock = remember(
                key1 = ref5, key2 = ref7
            ) { FindDeviceCardBoxConstrain(ref5, ref7) }) },
            contentDescription = null,
            contentScale = ContentScale.FillBounds
        )
        // The padding is applied after constrainAs. A 400dp-wide card gives a 305.6dp row, placed
        // relative to the right button.
        Row(
            modifier = with(scope) { Modifier.fillMaxWidth(0.764f).constrainAs(ref = ref9, constrainBlock = remember(
                key1 = ref7
            ) { FindDeviceCardCautionConstrain(ref7) }) }.padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.con_icon_notion),
                modifier = Modifier.size(18.dp),
                contentDescription = null,
                tint = Color.Unspecified
            )
            // Puts a fixed 4dp gap between the 18dp caution icon and its text.
            Spacer(Modifier.width(4.dp))
            Text(
                text = stringResource(R.string.find_device_caution),
                color = Color.Unspecified,
                fontSize = 12.sp,
                fontWeight = FontWeight.W400,
                lineHeight = 13.sp,
                maxLines = 2
            )
        }
        // Notify the layout when constraint helpers changed during this composition
        if (scope.helpersHashCode != helpersHashCode) {
            // Runs after the composition is applied and is skipped when the hash is unchanged, so
            // onHelpersChanged fires only on passes that altered the helpers.
            SideEffect(onHelpersChanged)
        }
    }

}
