/*
 * Models one selectable filter choice as a closed set: everything, a built-in type by key, or a
 * custom type entity.
 */
package com.cyvador.bubbook.ui.home

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity

/**
 * One cell of the filter: all records, a built-in type, or a custom type.
 */
internal sealed interface FilterCell {
    data object All : FilterCell

    data class Custom(val type: CustomRecordTypeEntity) : FilterCell

    /** A built-in record type, identified by [key]. */
    data class Builtin(val key: String) : FilterCell
}
