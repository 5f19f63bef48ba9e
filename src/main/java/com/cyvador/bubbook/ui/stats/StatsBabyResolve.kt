package com.cyvador.bubbook.ui.stats

import com.cyvador.bubbook.data.babies.BabyEntity

/** 看板宝宝的解析结果：[baby] 为解析到的宝宝（可为空），[failed] 表示是否解析失败。 */
internal data class StatsBabyResolve(
    val baby: BabyEntity?,
    val failed: Boolean,
)
