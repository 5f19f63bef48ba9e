/*
 * Tells which naming dialog is open: create a section, create one and move the selection in, or
 * rename one section.
 */
package com.cyvador.bubbook.ui.pocket

import java.util.UUID

/** A pending section naming dialog; a null indicates naming is closed. */
sealed interface PackNaming {
    data object New : PackNaming

    /** Create a new section and move the organizing selection into it. */
    data object NewAndMove : PackNaming

    data class Rename(val sectionId: UUID) : PackNaming
}
