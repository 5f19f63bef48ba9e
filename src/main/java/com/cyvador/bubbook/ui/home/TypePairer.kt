/*
 * Combining function that pairs the sleep and walk strings, with sleep first.
 */
package com.cyvador.bubbook.ui.home

internal class TypePairer : suspend (String, String) -> Pair<String, String> {
    override suspend fun invoke(sleep: String, walk: String): Pair<String, String> = sleep to walk
}
