package com.cyvador.bubbook.ui.stats

/** 次数/时长的显示文本，按段拼接。 */
data class LedgerAmount(val parts: List<Pair<String, String>>)
