/*
 * Clear and Purge requests, each carrying the list of trash rows.
 */
package com.cyvador.bubbook.ui.trash

sealed interface TrashAsk {
    data class Clear(val rows: List<TrashRowUi>) : TrashAsk
    data class Purge(val rows: List<TrashRowUi>) : TrashAsk
}
