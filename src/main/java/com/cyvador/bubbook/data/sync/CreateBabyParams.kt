/*
 * Holds one baby record as a kotlinx.serialization value, and each property name, p_ prefix
 * included, is used as-is for its encoded key.
 */
package com.cyvador.bubbook.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class CreateBabyParams(
    val p_id: String,
    val p_nick_name: String,
    val p_birthday: String,
    val p_gender: Int,
    val p_avatar_path: String,
    val p_theme_color: String,
    val p_due_date: String?,
    val p_premature_correction: Boolean,
    val p_is_default: Boolean,
    val p_share_code: String,
    val p_deleted: Boolean,
    val p_created_at: String,
    val p_updated_at: String,
)
