/*
 * Combining function that returns the name unchanged and ignores the baby id.
 */
package com.cyvador.bubbook.ui.home

internal class BabyNamePassthrough : suspend (String, Int) -> String {
    override suspend fun invoke(name: String, babyId: Int): String = name
}
