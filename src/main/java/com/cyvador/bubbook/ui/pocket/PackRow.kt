/*
 * Wraps section headers, items and the inline draft row as list rows, each with a key. Item keys
 * are bare UUIDs while header and draft keys are prefixed strings, so the three kinds never
 * collide.
 */
package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionGroup
import java.util.UUID

/**
 * Rows handed to the lazylist, also the lazylist item keys. The
 * loose section renders as having no header: loose items and custom sections
 * flow as parallel, peer groups, with no labels or other signs marking the
 * loose section.
 */
sealed interface PackRow {
    /**
     * The row's identity across list updates; movePackRow also finds rows by it.
     */
    val key: Any

    data class Header(val group: PackSectionGroup, val collapsed: Boolean) : PackRow {
        override val key: Any
            get() = packHeaderKey(group.section.id)
    }

    data class Item(val item: PackItemEntity) : PackRow {
        override val key: Any
            get() = item.id
    }

    data class Draft(val sectionId: UUID?) : PackRow {
        override val key: Any
            get() = packDraftKey(sectionId)
    }
}
