package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.vector.ImageVector

/** 由图标与柔和色、着色组成的类型样式。 */
data class TypeStyle(val icon: ImageVector, val soft: ComposeColor, val tint: ComposeColor)
