package com.cyvador.bubbook.ui.pocket

import java.util.UUID

/**
 * Packing box panel state.
 */
data class PackPanel(
    val renaming: Boolean = false,
    val deletingId: UUID? = null,
    /** Edit-panel mode toggle: pick items and move them into a section. */
    val organizing: Boolean = false,
    val selected: Set<UUID> = emptySet(),
    /** Which section gets the inline draft row. */
    val draftSectionId: UUID? = null,
    /** An open naming dialog (new or rename); null when closed. */
    val naming: PackNaming? = null,
    val renamingItemId: UUID? = null,
    val deletingSectionId: UUID? = null,
    val deletingSelected: Boolean = false,
    /** A move of the selection is running; blocks double moves. */
    val moving: Boolean = false,
)
