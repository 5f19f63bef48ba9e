/*
 * Immutable pair of an hour position and a breast flag.
 */
package com.cyvador.bubbook.ui.stats

data class FeedMark(val hour: Float, val breast: Boolean)
