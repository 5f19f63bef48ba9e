/*
 * Combines two counts by ignoring the first and keeping the second.
 */
package com.cyvador.bubbook.ui.home

/**
 * For example, inputs (5, 2) yield 2.
 */
val homeCountCombiner: suspend (Int, Int) -> Int = { _, under -> under }
