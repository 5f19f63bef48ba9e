package com.cyvador.bubbook.data.traces

import java.util.UUID

/**
 * 批次到期时抛出，携带该批次 ID。
 *
 * @property lotId 到期批次 ID。
 */
class LotExpiredException(val lotId: UUID, message: String) : IllegalStateException(message)
