/*
 * Runs the supplied merge function on a page of baby rows, checking the sync session both before
 * and after it.
 */
package com.cyvador.bubbook.data.sync

private class PullBabiesMerge(
    private val engine: SyncEngine,
    private val merge: suspend (List<CloudBabyDto>) -> Unit
) {
    suspend operator fun invoke(rows: List<CloudBabyDto>) {
        engine.ensureSyncSession()
        merge(rows)
        engine.ensureSyncSession()
    }
}
