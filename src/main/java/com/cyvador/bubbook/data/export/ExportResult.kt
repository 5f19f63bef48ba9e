/*
 * Holds the written zip file along with its baby and record counts.
 */
package com.cyvador.bubbook.data.export

import java.io.File

data class ExportResult(
    val zipFile: File,
    val babyCount: Int,
    val recordCount: Int
)
