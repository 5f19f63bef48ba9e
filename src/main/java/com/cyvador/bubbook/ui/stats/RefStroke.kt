/*
 * Pairs a path with its PathMeasure, a segment Path and an integer level.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

private class RefStroke(val path: Path, val measure: PathMeasure, val segment: Path, val level: Int)
