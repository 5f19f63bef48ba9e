/*
 * Lays out a settings card with two stacked rows and an input area that opens beneath them. The
 * first row shows offer text from string resources, and tapping it calls onXhsClick directly. The
 * second row flips a saveable expanded flag. While that flag is true, RedeemField is composed
 * under the toggle with the code, its change callback, the enabled flag and the redeem callback
 * passed through unchanged. The caller therefore owns the code text and whether redeeming is
 * enabled, while the card owns only the open or closed state, which the chevron rotation also
 * reads.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.dashedPaperRule
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Offer and redeem card: the offer row, the redeem toggle, and the code field
// that opens beneath the toggle while it is expanded.
@Composable
private fun OfferAndRedeemCard(
    onXhsClick: () -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    redeemEnabled: Boolean,
    initiallyExpanded: Boolean,
    onRedeem: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // rememberSaveable keeps the flag across recomposition and configuration changes such as
    // rotation; initiallyExpanded is read only when the state is first created, so a later change
    // to it neither opens nor closes the card.
    val expanded = rememberSaveable { mutableStateOf(initiallyExpanded) }
    // Modifier order matters here: the 20dp top padding sits outside the sketched card, while the
    // 14dp and 4dp padding applied after sketchCard sits inside its border.
    Column(
        modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .sketchCard(palette.surface, palette.ink2, 10.dp, 21, 1.4.dp)
            .padding(horizontal = 14.dp, vertical = 4.dp)
            .testTag("membership_offer_card"),
    ) {
        // appClickable comes before the 12dp vertical padding, so that padding lies inside the
        // tappable bounds, and heightIn keeps the row at least 56dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .dashedPaperRule(palette.line)
                .appClickable(onClick = onXhsClick)
                .testTag("action_membership_xhs")
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column the width left after the trailing label, so the label
            // stays at the row's end even when the body text wraps.
            Column(modifier = Modifier.weight(1f)) {
                // The stamp sits beside the title on one line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Stamp(
                        text = stringResource(R.string.membership_xhs_stamp),
                        tone = StampTone.Coral,
                    )
                    Text(
                        text = stringResource(R.string.membership_xhs_title),
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                Text(
                    text = stringResource(R.string.membership_xhs_body),
                    color = palette.ink2,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Text(
                text = stringResource(R.string.membership_xhs_go),
                color = palette.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 10.dp),
            )
        }
        // A tap anywhere on this row flips the flag, so one tap opens the field and the next
        // closes it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .appClickable { expanded.value = !expanded.value }
                .testTag("action_membership_redeem_toggle"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons are decorative, and the text beside them labels the row.
            Icon(
                imageVector = LucideIcons.ticket,
                contentDescription = null,
                tint = palette.ink2,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringResource(R.string.membership_redeem_toggle),
                color = palette.ink,
                fontSize = 15.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            )
            // A rotation of 180 degrees points the chevron up while the card is open, and 0
            // degrees points it down while closed; graphicsLayer applies this at draw time, so the
            // row's layout does not move.
            Icon(
                imageVector = LucideIcons.ChevronDown,
                contentDescription = null,
                tint = palette.ink3,
                modifier = Modifier
                    .size(18.dp)
                    .graphicsLayer { rotationZ = if (expanded.value) 180f else 0f },
            )
        }
        // Collapsing the card removes the field from composition, but the code text is held by the
        // caller, so it is still there when the field reopens.
        if (expanded.value) {
            RedeemField(code, onCodeChange, redeemEnabled, onRedeem)
        }
    }
}
