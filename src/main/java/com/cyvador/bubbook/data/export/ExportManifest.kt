/*
 * Summarizes an export as one serializable record: per-entity counts, a scope string, an export
 * timestamp string and a format version, written under snake_case keys.
 */
package com.cyvador.bubbook.data.export

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pack_count and pack_item_count have defaults, so input missing those two keys still decodes
 * with them as null, while every other key must be present.
 */
@Serializable
data class ExportManifest(
    @SerialName("exported_at") val exportedAt: String,
    @SerialName("baby_count") val babyCount: Int,
    @SerialName("record_count") val recordCount: Int,
    @SerialName("vaccine_plan_count") val vaccinePlanCount: Int,
    @SerialName("lot_count") val lotCount: Int,
    @SerialName("reminder_rule_count") val reminderRuleCount: Int,
    @SerialName("supply_item_count") val supplyItemCount: Int,
    @SerialName("checklist_item_count") val checklistItemCount: Int,
    @SerialName("custom_type_count") val customTypeCount: Int,
    @SerialName("pack_count") val packCount: Int? = null,
    @SerialName("pack_item_count") val packItemCount: Int? = null,
    val scope: String,
    @SerialName("format_version") val formatVersion: Int
)
