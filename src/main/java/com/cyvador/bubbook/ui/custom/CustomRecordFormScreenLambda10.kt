/*
 * Renders the abandon-live-timer link, whose only effect is raising the shared showAbandon flag so
 * whatever reads that state reacts.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.record.RecordBadLink

/** Link that asks to abandon a running live timer record. */
internal class CustomRecordFormScreenLambda10(
    private val showAbandon: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The click lambda is remembered without keys, so each recomposition reuses one instance,
        // and it writes through the MutableState itself.
        RecordBadLink(
            text = stringResource(R.string.copy_abandon_live),
            caption = stringResource(R.string.form_abandon_caption_timer),
            onClick = remember { { showAbandon.value = true } },
            testTag = "action_record_abandon_live",
        )
    }
}
