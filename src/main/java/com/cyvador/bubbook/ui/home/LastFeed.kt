/*
 * Records when a feed started, its kind and an optional side.
 */
package com.cyvador.bubbook.ui.home

data class LastFeed(
    val startMillis: Long,
    val kind: ClockFeedKind,
    val side: ClockFeedSide?,
)
