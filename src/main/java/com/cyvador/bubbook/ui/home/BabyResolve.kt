/*
 * Pairs a nullable baby entity with a separate boolean failure flag.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.babies.BabyEntity

internal data class BabyResolve(val baby: BabyEntity?, val failed: Boolean)
