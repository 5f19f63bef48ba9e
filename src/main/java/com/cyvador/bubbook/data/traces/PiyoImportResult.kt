/*
 * Pairs two import counts, imported and alreadyThere, as one result.
 */
package com.cyvador.bubbook.data.traces

data class PiyoImportResult(
    val imported: Int,
    val alreadyThere: Int,
)
