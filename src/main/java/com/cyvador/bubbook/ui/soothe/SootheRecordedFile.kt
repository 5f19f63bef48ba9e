/*
 * Result of a kept recording: file, duration in milliseconds, size in bytes.
 */
package com.cyvador.bubbook.ui.soothe

import java.io.File

data class SootheRecordedFile(
  val file: File,
  val durationMs: Long,
  val sizeBytes: Long,
)
