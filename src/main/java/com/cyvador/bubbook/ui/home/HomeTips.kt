/*
 * Picks the one home tip to show and records dismissals in a private preferences file, where a
 * tip's key is set to true once it is closed. Callers read the seen set, pass it to nextHomeTip
 * with the screen state, render the result with HomeTipBar, and mark the tip seen when it is
 * closed so the next read skips it.
 */
package com.cyvador.bubbook.ui.home

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.HintBar
import com.cyvador.bubbook.ui.components.sketch.HintClose
import com.cyvador.bubbook.ui.components.sketch.HintTone

private const val PREFS = "home_tips_seen"

/** 读出已见过的提示 key 集合。 */
fun seenHomeTips(context: Context): Set<String> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Only keys of current enum entries are returned, so any other keys stored in the file are
    // ignored.
    return HomeTip.entries.filter { prefs.getBoolean(it.key, false) }.map { it.key }.toSet()
}

/** 把某条提示标记为已见——持久化，关了就不再出现，跨重启生效。 */
fun markHomeTipSeen(context: Context, tip: HomeTip) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit { putBoolean(tip.key, true) }
}

/** 清空「已见提示」（供测试恢复全新安装态）。 */
fun clearHomeTipsForTest(context: Context) {
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit(commit = true) { clear() }
}

/**
 * 纯计算：决定下一条该露的提示。
 * - 没有记录时什么都不露。
 * - 在过滤视图里不露。
 * - 按顺序返回第一条未见过的提示；全看完了就返回 null。
 */
fun nextHomeTip(seen: Set<String>, hasRecords: Boolean, filterOn: Boolean): HomeTip? {
    if (!hasRecords || filterOn) return null
    // The order follows the enum declaration: with seen = {"swipe"} the result is Stickers, and
    // once all three keys are seen it is null.
    return HomeTip.entries.firstOrNull { it.key !in seen }
}

/**
 * 渲染一条逐个提示，右侧带关闭按钮。
 */
@Composable
fun HomeTipBar(tip: HomeTip, onClose: () -> Unit) {
    HintBar(
        stringResource(tip.textRes),
        "screen_home_tip",
        Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 6.dp),
        HintTone.Mustard,
    ) {
        HintClose(
            onClose,
            stringResource(R.string.action_close),
            "action_home_tip_close",
        )
    }
}
