package com.cyvador.bubbook.ui.settings

import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity

/** Row model: a record type key and its custom entity, if any. */
data class RecordTypeLine(
  val key: String,
  val custom: CustomRecordTypeEntity? = null,
)
