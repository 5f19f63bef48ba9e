/*
 * Shows an error message as a tappable line inside a lazy list item that calls onRetry when
 * tapped, then leaves a gap before the next item.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.theme.LocalAppPalette

internal class VaccineRetryItem(
    private val onRetry: () -> Unit,
    private val msg: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val p = LocalAppPalette.current
        // The message text itself is the click target, and the test tag lets UI tests find it.
        Text(
            msg,
            color = p.danger,
            fontSize = 13.sp,
            modifier =
                Modifier
                    .appClickable(onClick = onRetry)
                    .testTag("action_vaccine_retry"),
        )
        // This 8 dp spacer keeps the retry line apart from whatever follows.
        Spacer(Modifier.height(8.dp))
    }
}
