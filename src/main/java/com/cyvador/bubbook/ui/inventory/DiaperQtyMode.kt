/*
 * Lists the two diaper quantity modes, PACK and PIECE.
 */
package com.cyvador.bubbook.ui.inventory

enum class DiaperQtyMode { PACK, PIECE }
