package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.i18n.bottleTypeLabel

/** Spinner 展示文案：自定义项用资源文案，其余按映射显示 */
fun bottleFieldLabel(copy: UiCopy): @Composable (String) -> String = { code ->
    when (code) {
        "__custom__" -> stringResource(R.string.record_bottle_custom)
        else -> bottleTypeLabel(code, copy)
    }
}
