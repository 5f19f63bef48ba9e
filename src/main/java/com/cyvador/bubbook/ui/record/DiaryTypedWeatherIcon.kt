/*
 * This has the same body as the option icon, but it is fed the user's typed weather text, which
 * weatherKindFor maps to an icon kind when composed.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.components.sketch.WeatherIcon
import com.cyvador.bubbook.ui.components.sketch.weatherKindFor

// 已填写的 weather 文字对应的小图标。
internal fun typedWeatherIcon(typed: String): @Composable (() -> Unit) {
    return {
        WeatherIcon(kind = weatherKindFor(typed), size = 18.dp)
    }
}
