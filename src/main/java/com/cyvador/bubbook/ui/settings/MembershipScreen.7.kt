/*
 * Renders the redeem-code input for the membership screen as a controlled field: the caller owns
 * `code` and `busy`, and every edit reaches it through `onChange` only after passing through
 * `RedeemCode.extractInput`. The `busy` flag locks both the text field and the redeem action while
 * a redemption is pending.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.membership.RedeemCode
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * Part of the membership screen: the redeem-code field row, with its hint,
 * the input field and the redeem action.
 */
@Composable
private fun RedeemField(
    code: String,
    onChange: (String) -> Unit,
    busy: Boolean,
    onRedeem: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // The hint, the row and the trailing spacer are emitted directly into the caller's layout, so
    // how they stack depends on the parent container.
    Text(
        stringResource(R.string.membership_redeem_hint),
        color = palette.ink2, fontSize = 13.sp, lineHeight = 18.sp,
    )
    // `paperRule` comes before `padding` in the chain, so it applies to the row's full bounds,
    // including the 2dp bottom gap.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .paperRule(palette.line)
            .padding(bottom = 2.dp),
    ) {
        // One flag gates both the field's `enabled` state and the keyboard Done handler, so Done
        // cannot start another redeem while `busy` is true.
        val editable = !busy
        // The field shows only what the caller passes back as `code`; if the caller ignores
        // `onChange`, typed text never appears. The keyboard is set to ASCII, upper-case
        // characters and no autocorrect.
        BasicTextField(
            value = code,
            onValueChange = { onChange(RedeemCode.extractInput(it)) },
            enabled = editable,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = palette.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
            ),
            cursorBrush = SolidColor(palette.accent),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (editable) onRedeem() }),
            decorationBox = { inner ->
                if (code.isEmpty()) {
                    // The placeholder is drawn only while `code` is empty; `inner()` must still
                    // run after it, or the editable text itself would not render.
                    FieldValue(stringResource(R.string.membership_redeem_placeholder), dim = true)
                }
                inner()
            },
            modifier = Modifier
                .weight(1f)
                .testTag("field_membership_redeem_code"),
        )
        // The action needs both `!busy` and a non-blank code, so a code of only spaces, such as "
        // ", keeps it disabled.
        TextAction(
            stringResource(R.string.membership_redeem_action), onRedeem,
            testTag = "action_membership_redeem", tone = TextTone.Go, enabled = !busy && code.isNotBlank(),
        )
    }
    // Adds an 8dp gap below the row.
    Spacer(Modifier.size(8.dp))
}
