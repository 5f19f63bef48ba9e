/*
 * Pure layout and summary helpers for home timeline entries, sharing no state. journalRowCount
 * builds on journalNoteRow, and its 1–3 result suits journalPaperHeightDp for the row height.
 * sectionSummary and shouldShowTimelineRecorder each scan a whole entry list.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy

/**
 * 首页时间线记录的排版与小节摘要 —— 都是纯函数。
 *
 * 一条记录按"有什么内容"占 1~3 行。
 */

/** 备注所在行（从 0 起）：有短语时落第 2 行，否则第 1 行；无备注 → null */
fun journalNoteRow(entry: TimelineEntry): Int? {
    if (entry.note.isNullOrBlank()) return null
    return if (entry.phraseDesc.isNotEmpty()) 2 else 1
}

/** 一条记录占几行（1~3）：第 1 行必有；有短语、详情/进行中或备注时加第 2 行；有短语又有备注再加第 3 行 */
fun journalRowCount(entry: TimelineEntry): Int {
    val hasFirst2 = entry.phraseDesc.isNotEmpty() || entry.intervalText != null ||
        entry.inProgress || (entry.durationSec != null && entry.endMillis != null)
    // Phrase plus note gives 3 rows; a note alone, or any second-row content, gives 2; otherwise
    // 1.
    return if (journalNoteRow(entry) == 2) 3 else if (hasFirst2 || journalNoteRow(entry) == 1) 2 else 1
}

/** 横线本每行高度（dp）：单行 48，多行每行 30 */
fun journalPaperHeightDp(rowCount: Int): Int {
    // Zero or negative counts throw IllegalStateException.
    check(rowCount >= 1) { "横线本行数至少 1" }
    return if (rowCount == 1) 48 else 30
}

/** 时间线小节摘要：有喂奶/换尿布时报这两项次数，否则只报条数 */
fun sectionSummary(entries: List<TimelineEntry>, copy: UiCopy): String {
    // Breast and bottle both count as feeds.
    val feeds = entries.count { it.typeKey == "breast" || it.typeKey == "bottle" }
    val diapers = entries.count { it.typeKey == "diaper" }
    return if (feeds > 0 || diapers > 0) {
        copy(R.string.home_day_summary, feeds, diapers)
    } else {
        copy(R.string.home_entries_count, entries.size)
    }
}

/** 成员 ≥2 时总显示记录人；否则仅当时间线上出现两个不同记录人时才显示。 */
internal fun shouldShowTimelineRecorder(
    memberCount: Int,
    entries: List<TimelineEntry>
): Boolean {
    if (memberCount >= 2) return true
    val recorders = HashSet<String>(2)
    for (entry in entries) {
        // Trimmed, so "A " and "A" are one recorder; null or blank labels are skipped.
        val name = entry.recordedByLabel?.trim()?.takeIf(String::isNotEmpty) ?: continue
        recorders += name
        if (recorders.size > 1) return true
    }
    return false
}
