/*
 * Expires the lot named by the exception, through inventory, at the current time.
 */
package com.cyvador.bubbook.data.traces

suspend fun TraceRepository.expireLot(expired: LotExpiredException) {
    inventory.expireLotIfNeeded(expired.lotId, System.currentTimeMillis())
}
