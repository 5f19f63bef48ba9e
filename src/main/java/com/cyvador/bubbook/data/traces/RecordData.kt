/*
 * Sealed root of all record payloads, which lets RecordDataCodec.encode switch over them
 * exhaustively.
 */
package com.cyvador.bubbook.data.traces

sealed interface RecordData
