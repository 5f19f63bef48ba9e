/*
 * Draws one tappable settings option as a full-width row, with a label, an optional smaller second
 * line and a check icon on the right when it is selected. The caller owns the selection state and
 * passes it in; the row only reports taps through onClick. The selected state also sets the bold
 * label, the check icon and the accessibility selected flag.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

// A selectable option row: a label, an optional secondary text with a highlighted run,
// and a check mark when selected.
@Composable
private fun LanguageOptionRow(
    label: String,
    systemFont: Boolean = true,
    text: String?,
    highlight: String? = null,
    selected: Boolean,
    ruled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // The palette is read once and supplies the ink colours, the rule line colour and the accent
    // colour for the check icon.
    val p = LocalAppPalette.current
    // Padding comes last in the chain, so the touch target and the optional paper rule cover the
    // full row including its vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .let { if (ruled) it.paperRule(color = p.line) else it }
            .appClickable(
                pressedScale = 0.98f,
                onClick = onClick,
            )
            .semantics { this.selected = selected }
            .testTag(testTag)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight lets the text column take all width left after the icon, so the check mark
        // stays at the end edge.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = label,
                color = p.ink,
                fontSize = 16.sp,
                fontFamily = if (systemFont) null else FontFamily.Default,
                fontWeight = if (selected) FontWeight.SemiBold else null,
                lineHeight = 1.3.em,
            )
            if (text != null) {
                val annotated = buildAnnotatedString {
                    if (highlight != null && highlight.isNotEmpty()) {
                        // Only the first occurrence is styled; for example, text "Use English"
                        // with highlight "English" gives index 4, so "Use " stays plain, "English"
                        // is styled and the remainder is empty.
                        val index = text.indexOf(highlight)
                        if (index >= 0) {
                            append(text.substring(0, index))
                            withStyle(SpanStyle(fontFamily = FontFamily.Default)) { append(highlight) }
                            append(text.substring(index + highlight.length))
                        } else {
                            // A highlight that is not found leaves the whole text unstyled rather
                            // than failing.
                            append(text)
                        }
                    } else {
                        append(text)
                    }
                }
                Text(
                    text = annotated,
                    modifier = Modifier.padding(top = 2.dp),
                    color = p.ink2,
                    fontSize = 13.sp,
                    lineHeight = 1.35.em,
                )
            }
        }
        // The icon has no content description because the selected semantics set above already
        // conveys the state.
        if (selected) {
            Icon(
                imageVector = LucideIcons.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = p.accent,
            )
        }
    }
}
