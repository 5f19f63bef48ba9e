/*
 * Holds one entry's id, phrase and time in epoch milliseconds.
 */
package com.cyvador.bubbook.ui.pocket

data class FirstRow(
    val id: String,
    val phrase: String,
    val timeMillis: Long,
)
