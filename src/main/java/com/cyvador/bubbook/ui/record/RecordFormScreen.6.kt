/*
 * Renders a centered, full-width attribution line whose wording comes from a localized format
 * string and whose color comes from the app palette provided through composition.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Shows who recorded the entry; nothing is drawn when the name is missing or blank.
@Composable
fun RecordedByLine(recordedBy: String?) {
    // The early return emits no layout, so for null, empty or whitespace-only names neither the
    // padding nor the tagged text appears in the tree.
    if (recordedBy.isNullOrBlank()) return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // After the blank check, Kotlin smart-casts recordedBy to a non-null String, which fills
        // the format argument of relation_recorded_by.
        Text(
            text = stringResource(R.string.relation_recorded_by, recordedBy),
            modifier = Modifier.testTag("record_recorded_by"),
            style = MaterialTheme.typography.labelMedium,
            color = LocalAppPalette.current.ink3,
        )
    }
}
