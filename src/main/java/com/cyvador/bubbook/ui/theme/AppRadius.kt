/*
 * Corner radius values in dp, growing from small chips up to sheets.
 */
package com.cyvador.bubbook.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圆角 token。
 */
object AppRadius {
    val Xs = 8.dp
    val Sm = 12.dp
    val Button = 14.dp
    val Card = 16.dp
    val Sheet = 24.dp
}
