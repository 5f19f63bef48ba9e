/*
 * Supplies row-scoped content for a hint banner: a HintAction with a localized label and an arrow,
 * whose click calls onNotificationSettings directly.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.HintAction

private class ChecklistBodyHintAction(
    private val onNotificationSettings: () -> Unit,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        HintAction(
            label = stringResource(R.string.checklist_banner_open),
            onClick = onNotificationSettings,
            testTag = "action_checklist_notification_settings",
            showArrow = true,
        )
    }
}
