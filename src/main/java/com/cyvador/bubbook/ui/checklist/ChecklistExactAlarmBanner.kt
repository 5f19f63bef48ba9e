/*
 * Builds the same Mustard hint bar as the notification banner and reuses its open-button label.
 * Only the message text, the test tags and the callback differ, and taps go to
 * onExactAlarmSettings.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.HintAction
import com.cyvador.bubbook.ui.components.sketch.HintBar
import com.cyvador.bubbook.ui.components.sketch.HintTone

/** 精确闹钟未开启时的引导条。 */
@Composable
internal fun ChecklistExactAlarmBanner(onExactAlarmSettings: () -> Unit) {
    // The action's last argument is passed by position after named ones. This compiles only while
    // it still matches the parameter's declared position in HintAction.
    HintBar(
        stringResource(R.string.checklist_banner_exact),
        testTag = "banner_checklist_exact_alarm",
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        tone = HintTone.Mustard,
        trailing = {
            HintAction(
                text = stringResource(R.string.checklist_banner_open),
                onClick = onExactAlarmSettings,
                testTag = "action_checklist_exact_settings",
                true,
            )
        },
    )
}
