/*
 * Outcomes of adding a care name: appended with the new custom list, already present, or rejected
 * with a message.
 */
package com.cyvador.bubbook.data.datastore

import androidx.annotation.StringRes

sealed class CareNameAddResult {
    data class Appended(val name: String, val custom: List<String>) : CareNameAddResult()
    data class AlreadyKnown(val name: String) : CareNameAddResult()
    data class Rejected(@StringRes val messageRes: Int) : CareNameAddResult()
}
