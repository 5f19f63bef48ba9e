/*
 * Public pass-through that renders TrashRowMark for a single row.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.runtime.Composable

@Composable
fun TrashRowMarkBlock(row: TrashRowUi) = TrashRowMark(row)
