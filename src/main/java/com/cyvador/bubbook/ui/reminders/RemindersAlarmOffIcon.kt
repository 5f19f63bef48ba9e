package com.cyvador.bubbook.ui.reminders

import androidx.compose.runtime.Composable

import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.theme.LucideIcons

/** 闹钟关闭线条图标的 content 槽位。 */
internal val alarmOffIcon: @Composable () -> Unit = {
        PaperLineIcon(LucideIcons.alarmClockOff)
    }
