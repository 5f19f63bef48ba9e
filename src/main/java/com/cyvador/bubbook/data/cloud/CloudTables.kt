/*
 * Table names used as the table key for select, upsert, selectRevisionPage, update and delete
 * calls. The values are sent to the backend verbatim, so changing one here alone points calls at a
 * different table.
 */
package com.cyvador.bubbook.data.cloud

/** 后端表名集中管理。 */
object CloudTables {
    const val BABIES = "babies"
    const val BABY_MEMBERS = "baby_members"
    const val TRACES = "traces"
    const val MILK_INVENTORY_LOTS = "milk_inventory_lots"
    const val FOOD_MARKS = "food_marks"
    const val SOOTHE_RECORDINGS = "soothe_recordings"
    const val REMINDER_RULES = "reminder_rules"
    const val VACCINE_PLAN_ENTRIES = "vaccine_plan_entries"
    const val CUSTOM_RECORD_TYPES = "custom_record_types"
    const val PACKS = "packs"
    const val PACK_SECTIONS = "pack_sections"
    const val PACK_ITEMS = "pack_items"
    const val CHECKLIST_ITEMS = "checklist_items"
    const val HOUSEHOLD_SUPPLY_ITEMS = "household_supply_items"
    const val CARE_NAMES = "care_names"
}
