package com.cyvador.bubbook.data.traces

// Thrown when a record was changed or deleted after the caller read it. Carries the latest row.
class TraceStaleException(message: String, val latest: TraceEntity) : Exception(message)
