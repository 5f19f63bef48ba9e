/*
 * Immutable data holder with a name, a unit and an amount that may be null.
 */
package com.cyvador.bubbook.ui.record

data class MedicinePrefill(
    val name: String,
    val unit: String,
    val amount: Double?,
)
