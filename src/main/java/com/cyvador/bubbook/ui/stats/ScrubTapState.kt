/*
 * Compose state for scrub and tap hit-testing: the layout root, feed and sleep bounds, and tick
 * are observable.
 */
package com.cyvador.bubbook.ui.stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** 横滑/点选的状态。 */
class ScrubTapState {
    var root: LayoutCoordinates? by mutableStateOf(null)
    var feedBounds: Rect by mutableStateOf(Rect.Zero)
    var sleepBounds: Rect by mutableStateOf(Rect.Zero)
    var tick: Int by mutableIntStateOf(0)
    /**
     * Plain fields, so writing them never triggers recomposition.
     */
    var hitFeed: Boolean = false
    var hitSleep: Boolean = false
}
