/*
 * Draws a row's icon in its colour as a CustomIllustration of a fixed 30 dp size.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun CustomTypeRowIllustration(row: CustomTypeRowUi) {
    CustomIllustration(iconKey = row.icon, colorHex = row.color, size = 30.dp)
}

/** 列表行左侧的类型小方块：淡化后的类型色打底，上面是类型图标。 */
@Composable
fun CustomTypeTile(row: CustomTypeRowUi) {
    val p = LocalAppPalette.current
    Box(
        Modifier.size(44.dp).background(customSoft(row.color, p), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) { CustomTypeRowIllustration(row) }
}
