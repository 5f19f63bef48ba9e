package com.cyvador.bubbook.data.supabase

import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder

/**
 * Restricts the query to `after < sync_revision <= through`, added as one `and=(...)` filter.
 */
fun PostgrestFilterBuilder.filterSyncRevisionRange(after: Long, through: Long) {
    and {
        gt("sync_revision", after)
        lte("sync_revision", through)
    }
}
