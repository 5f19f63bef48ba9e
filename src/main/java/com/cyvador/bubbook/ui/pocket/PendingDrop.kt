/*
 * Pairs an item's id with a PackDrop target; visible only within this file.
 */
package com.cyvador.bubbook.ui.pocket

import java.util.UUID

internal data class PendingDrop(val itemId: UUID, val target: PackDrop)
