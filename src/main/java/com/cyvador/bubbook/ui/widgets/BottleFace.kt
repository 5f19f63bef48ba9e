/*
 * Holds sign-in state, binding, baby name and the latest bottle record together.
 */
package com.cyvador.bubbook.ui.widgets

import com.cyvador.bubbook.data.traces.BottleRecordData

data class BottleFace(
    val signedIn: Boolean,
    val binding: String?,
    val babyName: String?,
    val last: BottleRecordData?,
)
