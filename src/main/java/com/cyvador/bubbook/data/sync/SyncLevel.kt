/*
 * Holds a header name and the current sync level number, 3.
 */
package com.cyvador.bubbook.data.sync

object SyncLevel {
    const val HEADER = "x-bubbook-sync-level"
    const val CURRENT = 3
}
