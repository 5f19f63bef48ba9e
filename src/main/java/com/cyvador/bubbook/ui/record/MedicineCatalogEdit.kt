/*
 * Result of a catalog edit: Applied carries the chosen name, the name list, a unit per name and
 * the current unit, while Rejected carries only a string resource id for its message.
 */
package com.cyvador.bubbook.ui.record

import androidx.annotation.StringRes

internal sealed class MedicineCatalogEdit {
    data class Applied(
        val name: String,
        val names: List<String>,
        val units: Map<String, String>,
        val unit: String,
    ) : MedicineCatalogEdit()

    data class Rejected(@StringRes val messageRes: Int) : MedicineCatalogEdit()
}
