/*
 * The outcome of a rename: either the accepted name with its updated custom-name list, or a
 * rejection carrying a string-resource message.
 */
package com.cyvador.bubbook.data.datastore

import androidx.annotation.StringRes

sealed class CareNameRenameResult {
    data class Renamed(
        val name: String,
        val custom: List<String>,
    ) : CareNameRenameResult()

    data class Rejected(
        @StringRes val messageRes: Int,
    ) : CareNameRenameResult()
}
