package com.cyvador.bubbook.ui.trash

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.TapeLabel

/**
 * 回收站「本周」分组的胶带标题。
 */
val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
    TapeLabel(
        text = stringResource(R.string.trash_group_week),
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 4.dp),
    )
}
