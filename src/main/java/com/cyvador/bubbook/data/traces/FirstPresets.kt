package com.cyvador.bubbook.data.traces

/**
 * 首次能力的一组常用候选词（成长时刻的"第一次会…"预设 chip）。
 */
object FirstPresets {
    /** 预设条数上限。 */
    const val MAX = 12

    /** 候选池（<= MAX）。 */
    val KEYS = listOf("笑了", "翻身", "坐住", "爬", "叫人", "长牙", "走路")
}
