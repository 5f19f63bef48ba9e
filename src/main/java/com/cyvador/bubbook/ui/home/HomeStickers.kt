/*
 * Builds the home screen's row of four quick-action sticker tiles from dock snapshots.
 * HomeStickers pads the dock list to four slots and passes each present snapshot to HomeSticker.
 * HomeSticker picks the tile's name and time line and renders a StickerTile. The time line comes
 * from stickerWhenText and formatAgo, which compare the last record time with nowMillis. Tapping a
 * tile reports its typeKey through onQuickType.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.components.sketch.boingOnce
import com.cyvador.bubbook.ui.components.sketch.slapIn
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.i18n.recordShortTitleRes
import com.cyvador.bubbook.ui.record.formatHm
import java.time.ZoneId

/** 手账角标：上次 / 多久前 */
fun stickerWhenText(
    lastMillis: Long?,
    nowMillis: Long,
    subtitle: String,
    copy: UiCopy,
    zone: ZoneId,
): String =
    if (lastMillis != null) {
        val last = lastMillis
        // A last time later than now would give a negative delta, which formatAgo rejects, so it
        // is shown as a clock time instead.
        if (last > nowMillis) {
            formatHm(last, zone)
        } else {
            formatAgo(nowMillis - last, copy)
        }
    } else {
        // With no last time, the caller's subtitle is shown unchanged.
        subtitle
    }

fun formatAgo(deltaMillis: Long, copy: UiCopy): String {
    // check throws IllegalStateException on a negative delta, so callers must clamp or branch
    // first, as stickerWhenText does.
    check(deltaMillis >= 0) { "多久之前不能为负: $deltaMillis" }
    // Integer division drops partial minutes, so 59,999 ms counts as 0 minutes and reads as just
    // now.
    val deltaMin = deltaMillis / 60_000L
    return when {
        deltaMin < 1L -> copy.invoke(R.string.ago_just_now)
        deltaMin < 60L -> copy.invoke(R.string.ago_minutes, deltaMin)
        deltaMin < 1440L -> {
            // Whole hours drop the minute part: 120 min gives 2 hours, while 125 min gives 2 hours
            // and 5 minutes.
            if (deltaMin % 60L == 0L) {
                copy.invoke(R.string.ago_hours, deltaMin / 60L)
            } else {
                copy.invoke(R.string.ago_hours_minutes, deltaMin / 60L, deltaMin % 60L)
            }
        }
        else -> copy.invoke(R.string.ago_days, deltaMin / 1440L)
    }
}

/** 首页快捷贴纸行：固定 4 格，缺位以 Spacer 占位 */
@Composable
fun HomeStickers(
    dock: List<DockSnapshot>,
    nowMillis: Long,
    zone: ZoneId,
    onQuickType: (String) -> Unit,
    modifier: Modifier = Modifier,
    animateIn: Boolean = false,
    selectedTypeKey: String = "",
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Always exactly four slots. Entries past index 3 are ignored, and missing ones become
        // null.
        val slots = (0 until 4).map { dock.getOrNull(it) }
        for ((index, typeQuick) in slots.withIndex()) {
            if (typeQuick == null) {
                // The Spacer gets the same weight as a tile, so the remaining tiles keep a quarter
                // width each.
                Spacer(Modifier.weight(1f))
            } else {
                // An empty selectedTypeKey marks no tile as selected, even one whose typeKey is
                // empty.
                HomeSticker(
                    snap = typeQuick,
                    index = index,
                    nowMillis = nowMillis,
                    zone = zone,
                    onClick = { onQuickType(typeQuick.typeKey) },
                    animateIn = animateIn,
                    isSelected = selectedTypeKey.isNotEmpty() && selectedTypeKey == typeQuick.typeKey,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun HomeSticker(
    snap: DockSnapshot,
    index: Int,
    nowMillis: Long,
    zone: ZoneId,
    onClick: () -> Unit,
    animateIn: Boolean,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    val copy = rememberUiCopy()
    val running = snap.running
    // A snapshot with an iconKey must also carry a title and a colorHex. Otherwise composition
    // throws.
    if ((snap.iconKey != null) && (snap.colorHex == null || snap.title == null)) {
        error("自定义快捷格缺少名称或颜色")
    }
    // The sleep treatment applies only while the "sleep" type is running.
    val sleeping = running && snap.typeKey == "sleep"
    // A custom title overrides both the sleeping label and the type's short title.
    val name = snap.title ?: if (sleeping) {
        stringResource(R.string.home_live_sleeping)
    } else {
        stringResource(recordShortTitleRes(snap.typeKey))
    }
    val whenStr = if (sleeping) {
        // A running sleep tile must carry its elapsed seconds. A negative value is clamped to zero
        // below.
        val sec = snap.liveElapsedSec
            ?: error("进行中睡眠贴纸缺少已睡时长")
        stringResource(R.string.home_sticker_asleep, formatSpokenDuration(sec.coerceAtLeast(0).toLong(), copy))
    } else {
        // The literal subtitles "running" and "paused" map to status text. Any other subtitle is
        // used only when lastMillis is null.
        when (snap.subtitle) {
            "running" -> stringResource(R.string.home_live_running)
            "paused" -> stringResource(R.string.home_live_paused)
            else -> stickerWhenText(snap.lastMillis, nowMillis, snap.subtitle, copy, zone)
        }
    }
    val stickerState = if (running) StickerState.Live else StickerState.Normal

    // The entry animation is keyed by slot index with a 120 ms stagger.
    val slapModifier = if (animateIn) Modifier.slapIn(index, staggerMillis = 120) else Modifier
    StickerTile(
        title = name,
        seed = index,
        subtitle = whenStr,
        state = stickerState,
        onClick = onClick,
        modifier = modifier.then(slapModifier).boingOnce(isSelected),
        testTag = "action_dock_${snap.typeKey}",
        animate = running,
        nightClock = sleeping,
        icon = { g ->
            TypeGlyph(snap.typeKey, 36.dp, snap.iconKey, snap.colorHex, g)
        },
    )
}
