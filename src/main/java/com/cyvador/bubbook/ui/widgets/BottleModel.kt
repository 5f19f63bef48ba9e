/*
 * Display strings plus nullable blocked text; signedIn defaults false, babyId null.
 */
package com.cyvador.bubbook.ui.widgets

data class BottleModel(
    val subtitle: String,
    val amount: String,
    val hint: String,
    val blocked: String?,
    val signedIn: Boolean = false,
    val babyId: String? = null,
)
