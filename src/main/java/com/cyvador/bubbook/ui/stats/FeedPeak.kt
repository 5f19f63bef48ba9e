/*
 * Immutable record of an index, a breast flag and an integer amount.
 */
package com.cyvador.bubbook.ui.stats

internal data class FeedPeak(val index: Int, val breast: Boolean, val amount: Int)
