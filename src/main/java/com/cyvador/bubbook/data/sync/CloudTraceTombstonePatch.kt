package com.cyvador.bubbook.data.sync

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Fields with defaults are always written, even when they hold the default value.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CloudTraceTombstonePatch(
    @EncodeDefault val deleted: Boolean = true,
    @SerialName("trashed_at") val trashedAt: String?,
    @EncodeDefault @SerialName("photo_path") val photoPath: String = "",
    @SerialName("updated_at") val updatedAt: String,
)
