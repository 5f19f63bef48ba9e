/*
 * Merges each cloud baby row in list order through the engine's mergeBaby.
 */
package com.cyvador.bubbook.data.sync

private class BabyMergeBlock(
    private val engine: SyncEngine
) {
    suspend operator fun invoke(rows: List<CloudBabyDto>) {
        rows.forEach { engine.mergeBaby(it) }
    }
}
