package com.cyvador.bubbook.ui.settings

import androidx.annotation.StringRes

/**
 * 对比表一行。
 *
 * @param tick 是否以 ✓ 呈现。
 */
internal data class FeatRow(
    @StringRes val name: Int,
    @StringRes val free: Int,
    @StringRes val member: Int,
    val tick: Boolean = false,
)
