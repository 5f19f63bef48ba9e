/*
 * Renders the appearance block of the settings screen, turning one of four modes into a three-tab
 * strip where System and Schedule both live under the third tab. The caller owns all state: the
 * current mode, the day and night start minutes, the current minute and the sameTime flag come in
 * as arguments. Every change goes back out through onMode, onPickDay or onPickNight, and the UI
 * redraws only when the parent passes new values. Choosing the third tab reveals a two-choice
 * circle picker, and Schedule mode further shows two time chips and a status line computed from
 * nowMinute.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppearanceMode
import com.cyvador.bubbook.data.datastore.formatAppearanceMinute
import com.cyvador.bubbook.data.datastore.nextSwitchMinute
import com.cyvador.bubbook.data.datastore.scheduledIsDay
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.PaperStackRow
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.PaperLineIcon
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.scrapNumStyle

/**
 * 设置页「外观」区块：
 *
 * 三段卷标切换外观模式：浅色 / 夜间 / 自动。
 *
 * 「跟随系统」收进三段「自动」一级，展开后由 [AppearanceMode.System] 与 [AppearanceMode.Schedule]
 * 两颗圆钮二选一。定时态再露出明暗起始时刻与当前状态提示。
 *
 * 时间选择对话框留在父屏，通过 [onPickDay] / [onPickNight] 触发打开。
 */
@Composable
fun AppearanceSection(
    mode: AppearanceMode,
    dayStart: Int,
    nightStart: Int,
    nowMinute: Int,
    sameTime: Boolean,
    onMode: (AppearanceMode) -> Unit,
    onPickDay: () -> Unit,
    onPickNight: () -> Unit,
) {
    // Read once here and used for the status and warning text colors further down.
    val palette = LocalAppPalette.current

    // 三段切换：当前选中段
    val segment = when (mode) {
        AppearanceMode.Light -> 0
        AppearanceMode.Dark -> 1
        AppearanceMode.System, AppearanceMode.Schedule -> 2
    }
    PaperStackRow(
        title = stringResource(R.string.settings_appearance),
        testTag = "row_appearance",
        leading = { SketchMood() },
    ) {
        TapeTabs(
            options = listOf(
                stringResource(R.string.settings_appearance_light),
                stringResource(R.string.settings_appearance_night),
                stringResource(R.string.settings_appearance_auto),
            ),
            selectedIndex = segment,
            onSelect = { i ->
                val m = when (i) {
                    // The index order must match the items list above, because the tapped index is
                    // turned back into a mode by position.
                    0 -> AppearanceMode.Light
                    1 -> AppearanceMode.Dark
                    // Re-tapping the auto tab while in Schedule keeps Schedule instead of falling
                    // back to System. Because of the m != mode check below, that tap sends no
                    // callback at all.
                    2 -> if (mode == AppearanceMode.Schedule) {
                        AppearanceMode.Schedule
                    } else {
                        AppearanceMode.System
                    }
                    else -> error("外观分段越界: $i")
                }
                if (m != mode) onMode(m)
            },
            optionTestTag = { i ->
                when (i) {
                    // Action tags line up with the tab indexes, and any other index throws through
                    // error().
                    0 -> "action_appearance_light"
                    1 -> "action_appearance_night"
                    2 -> "action_appearance_auto"
                    else -> error("外观分段越界: $i")
                }
            },
        )
    }

    // 自动内一级：跟随系统 / 按时间圆钮
    Column(modifier = Modifier.fillMaxWidth().padding(start = 34.dp)) {
        // The sub-picker appears only under the auto tab, which means mode is System or Schedule
        // here.
        if (segment == 2) {
            Spacer(modifier = Modifier.height(4.dp))
            // Given the segment == 2 guard, this always evaluates to the current mode. It is the
            // same System/Schedule choice that the tab handler makes.
            val autoPick = if (mode == AppearanceMode.Schedule) {
                AppearanceMode.Schedule
            } else {
                AppearanceMode.System
            }
            // As with the tabs, selecting the already active choice does not call onMode.
            CirclePick(
                options = listOf(AppearanceMode.System, AppearanceMode.Schedule),
                selected = autoPick,
                onSelect = { if (it != mode) onMode(it) },
                label = {
                    stringResource(
                        if (it == AppearanceMode.System) {
                            R.string.settings_appearance_system
                        } else {
                            R.string.settings_appearance_by_time
                        },
                    )
                },
                optionTestTag = {
                    if (it == AppearanceMode.System) "action_appearance_system" else "action_appearance_schedule"
                },
                spacing = 18.dp,
            )
        }
        // This checks mode directly rather than segment, so the schedule details appear only for
        // Schedule and never for System.
        if (mode == AppearanceMode.Schedule) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip only reports the tap through onPickDay; the parent must open the picker
                // and feed back a new dayStart for the label to change.
                AppearanceTimeChip(
                    label = stringResource(R.string.settings_appearance_day_from),
                    minute = dayStart,
                    tag = "action_appearance_day_from",
                    onClick = onPickDay,
                )
                AppearanceTimeChip(
                    label = stringResource(R.string.settings_appearance_night_from),
                    minute = nightStart,
                    tag = "action_appearance_night_from",
                    onClick = onPickNight,
                )
            }
            // Both values are derived from nowMinute on each composition, so the status line stays
            // fixed until the parent supplies a newer minute.
            val isDay = scheduledIsDay(nowMinute, dayStart, nightStart)
            // The next switch minute is formatted the same way as the chips below, so the status
            // text and the chip labels use one time format.
            val switchTime = formatAppearanceMinute(nextSwitchMinute(nowMinute, dayStart, nightStart))
            Text(
                text = if (isDay) {
                    stringResource(R.string.settings_appearance_now_day, switchTime)
                } else {
                    stringResource(R.string.settings_appearance_now_night, switchTime)
                },
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                color = palette.ink3,
                fontSize = 12.sp,
            )
            // The warning depends only on the caller's sameTime flag and is never computed from
            // dayStart and nightStart here. It is drawn in the palette's danger color.
            if (sameTime) {
                Text(
                    text = stringResource(R.string.settings_appearance_same_time),
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp).testTag("appearance_same_time"),
                    color = palette.danger,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** 时间芯片：标签 + 墨水数字时刻，点击触发时间选择。 */
@Composable
private fun AppearanceTimeChip(
    label: String,
    minute: Int,
    tag: String,
    onClick: () -> Unit,
) {
    val palette = LocalAppPalette.current
    // testTag and appClickable come before padding, so the tag and the touch area both include the
    // 4dp vertical padding.
    Row(
        modifier = Modifier
            .testTag(tag)
            .appClickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = palette.ink2, fontSize = 14.sp)
        Text(
            text = formatAppearanceMinute(minute),
            modifier = Modifier.padding(start = 6.dp),
            style = scrapNumStyle(fontSize = 20.sp, color = palette.ink),
        )
    }
}

/** 外观行的行首图标：夜间配色显示月亮，日间显示太阳。 */
@Composable
private fun SketchMood() = PaperLineIcon(if (LocalAppPalette.current.night) LucideIcons.Moon else LucideIcons.Sun)
