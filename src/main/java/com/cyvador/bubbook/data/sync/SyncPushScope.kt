/*
 * Decides which local baby ids and supply-owner ids a sync push may include, based on a
 * CloudSyncAccess. Members push everything except ids in the frozen lists. Non-members push only
 * ids in the writable lists, and a null list counts as empty. Both sides are lowercased before
 * comparing, so UUID strings match whatever their case. Results are linked sets that keep the
 * input order.
 */
package com.cyvador.bubbook.data.sync

import java.util.UUID

/**
 * Computes which rows may be pushed from a [CloudSyncAccess].
 *
 * For members, frozen babies and owners are excluded; otherwise only the writable allowlists are used.
 */
object SyncPushScope {
    fun canPushAny(access: CloudSyncAccess): Boolean {
        if (access.isMember) {
            return true
        }
        // A non-member can push only when at least one writable list is non-null and non-empty.
        return !access.writableBabyIds.isNullOrEmpty() || !access.writableOwnerIds.isNullOrEmpty()
    }

    /** Whether the session may push its own babies; true only for members. */
    fun canPushOwnBabies(access: CloudSyncAccess): Boolean = access.isMember

    fun writableBabyIds(
        access: CloudSyncAccess,
        localMemberBabyIds: Collection<UUID>,
    ): Set<UUID> {
        if (access.isMember) {
            val frozen = access.frozenBabyIds.normalizedUuidStrings()
            // Example: with local ids A and B, where A's lowercase form is frozen, the result is
            // {B}. An empty local collection gives an empty set.
            return localMemberBabyIds.filterNotTo(linkedSetOf()) { id ->
                id.toString().lowercase() in frozen
            }
        }
        val allowed = (access.writableBabyIds ?: emptySet()).normalizedUuidStrings()
        return localMemberBabyIds.filterTo(linkedSetOf()) { id ->
            id.toString().lowercase() in allowed
        }
    }

    /**
     * Returns supply owner ids to push from the local snapshot: members skip frozen owners,
     * others keep only writable owners.
     */
    fun writableSupplyOwners(
        access: CloudSyncAccess,
        snapshotSupplyOwnerIds: Set<String>,
    ): Set<String> {
        if (access.isMember) {
            val frozen = access.frozenOwnerIds.normalizedUuidStrings()
            return snapshotSupplyOwnerIds.filterNotTo(linkedSetOf()) { ownerId ->
                ownerId.lowercase() in frozen
            }
        }
        val allowed = (access.writableOwnerIds ?: emptySet()).normalizedUuidStrings()
        return snapshotSupplyOwnerIds.filterTo(linkedSetOf()) { ownerId ->
            ownerId.lowercase() in allowed
        }
    }

    /**
     * Reads the writable baby list whether or not the session is a member, so a null list gives an
     * empty set even for members.
     */
    fun perkBabyIds(access: CloudSyncAccess): Set<String> =
        (access.writableBabyIds ?: emptySet()).normalizedUuidStrings()
}

private fun Iterable<String>.normalizedUuidStrings(): Set<String> =
    mapTo(linkedSetOf()) { it.lowercase() }
