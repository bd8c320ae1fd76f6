/*
 * Renders a modal bottom sheet for paying an order, showing a title, the amount, the product name,
 * a single-choice list of payment methods and a pay button. MemberPayOrderDialog chooses the
 * method list from region and keeps the current choice in remembered state. It draws one
 * PayMethodRow per method, and a row tap only changes that choice. The pay button hands the
 * current choice to onPay without closing the sheet, so hiding relies on the caller passing
 * visible = false, typically after onDismiss or onPay. A dark or light palette is picked from the
 * theme's background luminance.
 */
package com.mivetec.hub.screen.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivetec.hub.R
import com.mivetec.hub.ui.theme.HubMemberTextStyles

/**
 * Stateless toward the caller apart from the selected method, which lives in composition and is
 * reported only through onPay.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberPayOrderDialog(
  visible: Boolean,
  amountText: String,
  productName: String,
  region: Int,
  onDismiss: () -> Unit,
  onPay: (PayMethod) -> Unit,
) {
  // Returning before any remember call means the selection is dropped while hidden, so each time
  // the sheet is shown again it starts on the first method.
  if (!visible) return

  // PayPal when region is 2, otherwise Alipay and WeChat.

  val methods = remember(region) {
    if (region == 2) listOf(PayMethod.PAYPAL) else listOf(PayMethod.ALIPAY, PayMethod.WECHAT)
  }
  // Keyed on region so a region change resets the choice to the new list's first entry; without
  // the key, ALIPAY could stay selected while only PAYPAL is listed. first() cannot throw because
  // both lists are non-empty.
  val selected = remember(region) { mutableStateOf(methods.first()) }

  // Opens straight to full height instead of stopping at a half-expanded state.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

  // A background luminance of exactly 0.5 counts as dark; pure black (0.0) gives dark and pure
  // white (1.0) gives light.
  val dark = MaterialTheme.colorScheme.background.luminance() <= 0.5f

  val bg = Color(if (dark) 0xFF4A4E53 else 0xFFF6F7FA)
  val textPrimary = if (dark) Color.White else Color(0xFF111418)
  val textSecondary = Color(if (dark) 0xFFBFC4CC else 0xFF5E6675)
  val cardBorder = if (dark) Color.White else Color(0xFF9CA6B4)
  val radioSelectedFill = if (dark) Color(0xFF1395FF) else Color(0xFF007BFF)
  val accent = Color(if (dark) 0xFF007BFF else 0xFF0A84FF)

  val scrim = Color.Black.copy(alpha = 0.45f)

  // The sheet's own container is transparent, so the visible card is the rounded background drawn
  // by the inner Box, offset 10dp from the sheet's top edge.
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
    containerColor = Color.Transparent,
    scrimColor = scrim,
  ) {
    // background comes before navigationBarsPadding, so the card colour extends behind the
    // navigation bar while the content is inset above it.
    Box(
      modifier =
        Modifier
          .fillMaxWidth()
          .padding(top = 10.dp)
          .background(bg, RoundedCornerShape(24.dp))
          .navigationBarsPadding()
          .padding(horizontal = 18.dp, vertical = 20.dp),
      contentAlignment = Alignment.TopStart,
    ) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          stringResource(R.string.member_pay_dialog_title),
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 30.dp, top = 18.dp, end = 30.dp),
          color = if (dark) Color.White else textPrimary,
          style = HubMemberTextStyles.payDialogTitle,
        )

        Spacer(Modifier.height(10.dp))

        Text(
          amountText,
          modifier = Modifier
            .fillMaxWidth()
            .padding(
              start = 30.dp,
              top = 0.dp,
              end = 30.dp,
            ),
          color = if (dark) Color.White else textPrimary,
          style = HubMemberTextStyles.payAmountSheet30,
        )

        Spacer(Modifier.height(30.dp))

        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, top = 0.dp, end = 38.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          Text(
            stringResource(R.string.member_pay_dialog_product_label),
            color = if (dark) Color.White else textPrimary,
            style = HubMemberTextStyles.labelBold14,
          )
          // The weighted spacer takes all leftover width, pushing the product name to the row's
          // right edge.
          Spacer(Modifier.weight(1f))
          Text(
            productName,
            color = (if (dark) Color.White else textSecondary).copy(alpha = 0.6f),
            style = HubMemberTextStyles.bodyMuted14,
          )
        }

        Spacer(Modifier.height(14.dp))

        Text(
          stringResource(R.string.member_pay_dialog_payment_label),
          modifier = Modifier.padding(start = 22.dp),
          color = textPrimary,
          style = HubMemberTextStyles.labelBold14,
        )

        Spacer(Modifier.height(12.dp))

        // Title and icon are resolved per method; as an expression, the when must cover every
        // PayMethod value to compile.
        methods.forEachIndexed { idx, method ->
          val (title, icon) = when (method) {
            PayMethod.ALIPAY -> stringResource(R.string.member_pay_dialog_alipay) to R.drawable.ic_pay_alipay
            PayMethod.WECHAT -> stringResource(R.string.member_pay_dialog_wechat) to R.drawable.ic_pay_wechat
            PayMethod.PAYPAL -> stringResource(R.string.member_pay_dialog_paypal) to R.drawable.ic_pay_paypal
          }
          PayMethodRow(
            modifier = Modifier.padding(horizontal = 30.dp),
            label = title,
            iconRes = icon,
            textColor = textPrimary,
            borderColor = cardBorder,
            selectedFillColor = radioSelectedFill,
            selected = selected.value == method,
            onClick = { selected.value = method },
          )

          // Gaps go only between rows: two methods get one 10dp gap, and PayPal alone gets none.
          if (idx != methods.lastIndex) Spacer(Modifier.height(10.dp))
        }

        Spacer(Modifier.height(18.dp))

        // A clickable Box serves as the button; onPay reads selected.value at tap time, so it
        // always receives the method shown as selected.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.dp)
            .height(54.dp)
            .background(accent, RoundedCornerShape(16.dp))
            .clickable {
              onPay(selected.value)
            },
          contentAlignment = Alignment.Center,
        ) {
          Text(
            stringResource(R.string.member_pay_dialog_pay_button),
            color = Color.White,
            style = HubMemberTextStyles.primaryButton16,
          )
        }
      }
    }
  }
}

/**
 * Draws one selectable payment option, with an icon and label on the left and a circular indicator
 * on the right; the whole row width is the tap target.
 */
@Composable
private fun PayMethodRow(
  modifier: Modifier = Modifier,
  label: String,
  iconRes: Int,
  textColor: Color,
  borderColor: Color,
  selectedFillColor: Color,
  selected: Boolean,
  onClick: () -> Unit,
) {
  Row(
    modifier = modifier
      .fillMaxWidth()
      .clickable { onClick() },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.SpaceBetween,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Image(
        painter = painterResource(id = iconRes),
        contentDescription = null,
        modifier = Modifier.size(32.dp),
      )
      Spacer(Modifier.width(12.dp))
      Text(
        label,
        color = textColor,
        style = HubMemberTextStyles.bodyMuted14,
      )
    }

    // A 20dp circle with a 2dp border; the 18dp fill drawn when selected is centred, covering all
    // but 1dp of the border on each side.
    Box(
      modifier = Modifier
        .size(20.dp)
        .border(width = 2.dp, color = borderColor, shape = CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      if (selected) {
        Box(
          modifier = Modifier
            .size(18.dp)
            .background(selectedFillColor, CircleShape),
        )
      }
    }
  }
}
