/*
 * Renders the Alipay purchase area of the membership screen from two independent inputs: the price
 * state and the direct-pay stage. The composable holds no state of its own. Every user action goes
 * back through the callbacks it receives, so the caller owns retrying the price, rechecking a
 * payment and dismissing the pending notice. Any price state can appear alongside any stage, while
 * the tape label and terms line always render.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.payment.DirectPrice
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// The Alipay purchase section of the membership screen: the tape label, the price
// area for each price state, the terms line, and the buttons for the pending-payment stage.
@Composable
private fun AlipayBuySection(
  price: DirectPrice,
  onRetryPrice: () -> Unit,
  stage: DirectPayStage,
  onCheckAlipayPayment: () -> Unit,
  onDismissAlipayPending: () -> Unit,
) {
  // The palette comes from a composition local, so colours follow whatever palette the surrounding
  // theme provides.
  val palette = LocalAppPalette.current
  TapeLabel(
    text = stringResource(R.string.membership_alipay_tape),
    tone = TapeTone.Sage,
    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
  )
  // Ready and Loading both reserve at least 36dp of height, so the terms line keeps its position
  // when Loading turns into Ready; Unavailable sets no minimum.
  when (price) {
    is DirectPrice.Ready ->
      Row(modifier = Modifier.heightIn(min = 36.dp), verticalAlignment = Alignment.Bottom) {
        // Both texts align by their first baseline, so the 22sp bold price and the 14sp suffix sit
        // on one visual line despite their different sizes.
        Text(
          text = price.display,
          color = palette.ink,
          fontSize = 22.sp,
          fontWeight = FontWeight.Bold,
          modifier = Modifier.alignByBaseline().testTag("membership_price"),
        )
        Text(
          text = stringResource(R.string.membership_alipay_once),
          color = palette.ink2,
          fontSize = 14.sp,
          modifier = Modifier.alignByBaseline().padding(start = 8.dp),
        )
      }
    // The test tags on the price nodes let UI tests tell the three price states apart by name.
    DirectPrice.Loading ->
      Text(
        text = stringResource(R.string.membership_alipay_price_loading),
        color = palette.ink3,
        fontSize = 14.sp,
        modifier = Modifier.heightIn(min = 36.dp).padding(top = 8.dp).testTag("membership_price_loading"),
      )
    DirectPrice.Unavailable ->
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = stringResource(R.string.membership_alipay_price_unavailable),
          color = palette.ink2,
          fontSize = 14.sp,
          modifier = Modifier.testTag("membership_price_unavailable"),
        )
        // Retry only calls onRetryPrice; reloading the price and moving the state back through
        // Loading is left to the caller.
        TextAction(
          text = stringResource(R.string.membership_alipay_price_retry),
          onClick = onRetryPrice,
          testTag = "action_membership_price_retry",
          tone = TextTone.Go,
          modifier = Modifier.padding(start = 4.dp),
        )
      }
  }
  // The terms line renders for every price state and every stage.
  Text(
    text = stringResource(R.string.membership_alipay_terms),
    color = palette.ink3,
    fontSize = 13.sp,
    lineHeight = 18.sp,
    modifier = Modifier.padding(top = 4.dp),
  )
  // Idle and Opening render nothing here, so the section ends at the terms line until a payment
  // check begins.
  when (stage) {
    // Checking shows a note only, so this section offers no action while a check is in progress.
    DirectPayStage.Checking ->
      Text(
        text = stringResource(R.string.membership_alipay_checking_note),
        color = palette.ink2,
        fontSize = 13.5.sp,
        modifier = Modifier.padding(top = 10.dp).testTag("membership_alipay_checking"),
      )
    // StillPending offers two ways out: check the payment again, or dismiss the pending notice.
    DirectPayStage.StillPending ->
      Column(modifier = Modifier.padding(top = 10.dp).testTag("membership_alipay_pending")) {
        Text(
          text = stringResource(R.string.membership_alipay_still_pending),
          color = palette.ink2,
          fontSize = 13.5.sp,
          lineHeight = 19.sp,
        )
        // The two actions are spaced 16dp apart and centred vertically, so the icon on the recheck
        // action lines up with the plain dismiss text.
        Row(
          horizontalArrangement = Arrangement.spacedBy(16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          TextAction(
            text = stringResource(R.string.membership_alipay_recheck),
            onClick = onCheckAlipayPayment,
            testTag = "action_membership_alipay_recheck",
            tone = TextTone.Go,
            icon = LucideIcons.RefreshCw,
          )
          // The Muted tone sets dismiss apart from the Go-toned recheck action.
          TextAction(
            text = stringResource(R.string.membership_alipay_dismiss_pending),
            onClick = onDismissAlipayPending,
            testTag = "action_membership_alipay_dismiss",
            tone = TextTone.Muted,
          )
        }
      }
    DirectPayStage.Idle, DirectPayStage.Opening -> Unit
  }
}
