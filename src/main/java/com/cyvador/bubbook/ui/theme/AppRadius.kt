/*
 * Corner radius values in dp, growing from small chips up to sheets.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圆角 token。
 */
object AppRadius {
    val xs = 8.dp
    val sm = 12.dp
    val button = 14.dp
    val card = 16.dp
    val sheet = 24.dp
}
