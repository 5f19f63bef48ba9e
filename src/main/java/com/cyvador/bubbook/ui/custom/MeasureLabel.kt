/*
 * Resolves the string resource paired with key in measures, throwing NoSuchElementException when
 * no pair matches.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun measureLabel(key: String, measures: List<Pair<String, Int>>) =
    stringResource(measures.first { it.first == key }.second)
