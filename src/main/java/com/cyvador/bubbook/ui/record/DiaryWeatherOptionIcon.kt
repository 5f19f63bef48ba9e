/*
 * Wraps a weather option in a composable lambda that draws an 18 dp icon, with the kind resolved
 * by weatherKindFor whenever it composes.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.WeatherIcon
import com.cyvador.bubbook.ui.components.sketch.weatherKindFor

// weather 选项 chip 前的小图标。
internal fun weatherOptionIcon(option: String): @Composable (() -> Unit) {
    return {
        WeatherIcon(kind = weatherKindFor(option), size = 18.dp)
    }
}
