package com.cyvador.bubbook.data.supabase

import io.github.jan.supabase.postgrest.query.filter.PostgrestFilterBuilder

// 按 sync_revision 限定范围：大于 after，小于 through
internal fun PostgrestFilterBuilder.filterSyncRevisionRange(
    after: Long,
    through: Long,
) {
    // An after of 0 or below adds no lower bound, while through always bounds from above. Example:
    // after 0 and through 100 filter only on sync_revision < 100.
    if (after > 0L) {
        gt("sync_revision", after)
    }
    lt("sync_revision", through)
}
