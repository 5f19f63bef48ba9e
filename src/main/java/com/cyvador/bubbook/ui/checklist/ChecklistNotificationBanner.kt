/*
 * Renders a Mustard-toned hint bar with localized text and a trailing action that forwards each
 * tap to onNotificationSettings. It keeps no state, so the caller decides when it appears.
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

/** 通知权限未开启时的引导条。 */
@Composable
internal fun ChecklistNotificationBanner(onNotificationSettings: () -> Unit) {
    // The fixed test tags let UI tests find the bar and its button. Padding is only at the start,
    // end and bottom, so there is no gap above the bar.
    HintBar(
        stringResource(R.string.checklist_banner_off),
        testTag = "banner_checklist_notification",
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        tone = HintTone.Mustard,
        trailing = {
            HintAction(
                text = stringResource(R.string.checklist_banner_open),
                onClick = onNotificationSettings,
                testTag = "action_checklist_notification_settings",
            )
        },
    )
}
