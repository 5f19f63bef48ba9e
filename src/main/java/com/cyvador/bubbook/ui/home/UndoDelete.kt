/*
 * Pairs a UUID with an updatedAt value; equality compares both.
 */
package com.cyvador.bubbook.ui.home

import java.util.UUID

data class UndoDelete(val id: UUID, val updatedAt: Long)
