/*
 * One ledger line: its kind, label, count and optional duration text, plus display hints and test
 * tags.
 */
package com.cyvador.bubbook.ui.stats

data class LedgerRow(
    val kind: LedgerKind,
    val label: String,
    val count: LedgerAmount,
    val duration: LedgerAmount?,   // null = 无时长列
    val sub: String?,
    val iconKey: String? = null,
    val colorHex: String? = null,
    /** 该行 testTag */
    val testTag: String,
    /** 时长单元的 testTag */
    val durationTestTag: String? = null,
)
