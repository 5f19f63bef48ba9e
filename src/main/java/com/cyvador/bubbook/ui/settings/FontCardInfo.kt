/*
 * Carries the data one font card shows, including its download size in bytes.
 */
package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.datastore.AppFontId

data class FontCardInfo(
    val id: AppFontId,
    val name: String,
    val tag: String,
    val sample: String,
    val sizeBytes: Long,
)
