/*
 * Groups Compose state holders owned by the caller behind delegated properties, so each read or
 * write goes straight to the passed-in state and recomposes whatever reads it.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class DiaperDraft(
    diaperTypeState: MutableState<String>,
    peeColorState: MutableState<String?>,
    poopColorState: MutableState<String?>,
    poopTextureState: MutableState<String?>,
    diaperAmountState: MutableState<String>,
    diaperPiecesState: MutableIntState,
    editDiaperPiecesState: MutableState<Boolean>,
    choicesAppliedState: MutableState<Boolean>
) {
    var diaperType by diaperTypeState
    var peeColor by peeColorState
    var poopColor by poopColorState
    var poopTexture by poopTextureState
    var diaperAmount by diaperAmountState
    /**
     * Delegates to a MutableIntState, so the count is held as a primitive Int without boxing.
     */
    var diaperPieces by diaperPiecesState
    var editDiaperPieces by editDiaperPiecesState
    var choicesApplied by choicesAppliedState
}
