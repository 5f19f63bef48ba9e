/*
 * Reports whether an unsynced local inventory quantity clashes with a newer remote one.
 */
package com.cyvador.bubbook.data.sync

fun hasInventoryQuantityConflict(
    localDirty: Boolean,
    localUpdatedAt: Long,
    remoteUpdatedAt: Long,
    localRemaining: Double,
    remoteRemaining: Double,
): Boolean {
    // A zero localUpdatedAt never conflicts, and neither do equal remaining amounts.
    return localDirty &&
        localUpdatedAt != 0L &&
        remoteUpdatedAt > localUpdatedAt &&
        localRemaining != remoteRemaining
}
