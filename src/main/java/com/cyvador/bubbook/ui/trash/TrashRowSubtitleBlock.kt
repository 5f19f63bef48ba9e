/*
 * Public ColumnScope pass-through that renders TrashRowSubtitle for one row.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.TrashRowSubtitleBlock(row: TrashRowUi) = TrashRowSubtitle(row)
