package com.cyvador.bubbook.ui.inventory

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvador.bubbook.R

/** 母乳筛选 chip 文案（对齐 FilterChips 可显示筛选键）。 */
@Composable
internal fun filterChipLabel(key: String): String =
    stringResource(
        when (key) {
            "available" -> R.string.milk_status_available
            "used" -> R.string.milk_status_used
            "discarded" -> R.string.milk_status_discarded
            "expired" -> R.string.milk_status_expired
            else -> error("未知母乳筛选: $key")
        },
    )
