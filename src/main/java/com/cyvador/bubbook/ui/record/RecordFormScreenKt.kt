/*
 * Handles the add-care dialogs of the record form for medicines and tonics, and saves the catalog
 * of remembered care names and units. Each confirm function checks the name and then the unit, and
 * returns a message string for the dialog, or null on success. On success it writes the chosen
 * name or tonic item into the shared CareDraft and clears addCareKind. A newly appended name, or a
 * medicine that had no remembered unit, goes through persistCatalog. That function updates the
 * draft at once, then saves in a coroutine that holds persistMutex, so saves run one at a time.
 */
package com.cyvador.bubbook.ui.record

import android.content.Context
import androidx.compose.runtime.MutableState
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.datastore.CareNameAddResult
import com.cyvador.bubbook.data.datastore.tryAddCareName
import com.cyvador.bubbook.data.datastore.withRememberedMedicineUnit
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.TonicItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Updates the draft's remembered care names and units for one kind, then saves them for the current baby.
private fun persistCatalog(
    draft: CareDraft,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    context: Context,
    formError: MutableState<String?>,
    kind: String,
    names: List<String>,
    units: Map<String, String>,
) {
    draft.catalogTouched = true
    when (kind) {
        "medicine" -> {
            draft.medicineCustomNames = names
            draft.medicineUnits = units
        }
        "bath" -> {
            // Bath and food keep only names, so any units passed for them fail this check with an
            // IllegalStateException.
            check(units.isEmpty()) { "洗澡没有单位" }
            draft.bathCustomNames = names
        }
        "food" -> {
            check(units.isEmpty()) { "辅食没有单位" }
            draft.foodCustomNames = names
        }
        "tonic" -> {
            draft.tonicCustomNames = names
            draft.tonicUnits = units
        }
        else -> error("未知常用名种类: $kind")
    }
    // With no baby selected, the draft still holds the new names but nothing is saved.
    val baby = babyState.value ?: return
    scope.launch {
        // Holding the shared mutex means two quick additions never write the catalog at the same
        // time.
        persistMutex.withLock {
            try {
                model.saveCatalog(kind, baby.id, names, units)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures only set formError, and the draft keeps the names it was already
                // given.
                formError.value = parentError(context, "Record", "保存常用名失败", e, R.string.record_care_save_failed)
            }
        }
    }
}

internal fun showMedicineUnit(draft: CareDraft, unit: String) {
    draft.medicineUnit = unit
}

// Unit of the chosen medicine: the recorded unit for a name missing from the catalog, otherwise the catalog's.
internal fun medicineBaseUnit(draft: CareDraft): String? {
    val name = draft.medicineName.trim()
    // A blank or whitespace-only name has no unit.
    if (name.isEmpty()) return null
    if (name == draft.medicineOrphanName) return draft.medicineRecordUnit
    return catalogMedicineUnit(draft.medicineUnits, name)
}

// Returns an error message to show, or null when the medicine was added or selected.
private fun confirmAddMedicine(
    draft: CareDraft,
    context: Context,
    scope: CoroutineScope,
    babyState: MutableState<BabyEntity?>,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    formError: MutableState<String?>,
    name: String,
    unit: String,
): String? {
    // Passes an empty list first and the draft's custom medicine names second, so the result comes
    // from the custom list alone.
    val result = tryAddCareName(emptyList(), draft.medicineCustomNames, name)
    if (result is CareNameAddResult.Rejected) {
        return context.getString(result.messageRes)
    }
    // The name is checked before the unit, so a rejected name's message is shown even when the
    // unit is also bad.
    val unitError = validateMedicineUnit(unit)
    if (unitError != null) {
        return context.getString(unitError)
    }
    val trimmedUnit = unit.trim()
    // Rejected was already returned above, and this branch only makes the when exhaustive.
    when (result) {
        is CareNameAddResult.Rejected -> error("药名已通过校验")
        is CareNameAddResult.AlreadyKnown -> {
            draft.medicineName = result.name
            // A remembered unit wins over the typed one. If the catalog maps a name to ml and the
            // user typed drops, the field shows ml and nothing is saved.
            val remembered = draft.medicineUnits[result.name.trim()]
            if (remembered != null) {
                showMedicineUnit(draft, remembered)
            } else {
                draft.medicineUnitTouched = true
                showMedicineUnit(draft, trimmedUnit)
                persistCatalog(
                    draft, scope, babyState, persistMutex, model, context, formError, "medicine",
                    draft.medicineCustomNames,
                    withRememberedMedicineUnit(draft.medicineUnits, result.name, trimmedUnit),
                )
            }
            draft.addCareKind = null
            return null
        }
        is CareNameAddResult.Appended -> {
            // Only appending a new name needs a baby; choosing a known name works without one.
            // This return leaves addCareKind set.
            if (babyState.value == null) {
                return context.getString(R.string.common_create_baby_first)
            }
            draft.medicineName = result.name
            draft.medicineUnitTouched = true
            showMedicineUnit(draft, trimmedUnit)
            draft.addCareKind = null
            // result.custom is the extended list, which replaces the draft's custom names.
            persistCatalog(
                draft, scope, babyState, persistMutex, model, context, formError, "medicine",
                result.custom,
                withRememberedMedicineUnit(draft.medicineUnits, result.name, trimmedUnit),
            )
            return null
        }
    }
}

// Returns an error message to show, or null when the tonic was added or selected.
private fun confirmAddTonic(
    draft: CareDraft,
    context: Context,
    babyState: MutableState<BabyEntity?>,
    scope: CoroutineScope,
    persistMutex: Mutex,
    model: RecordFormViewModel,
    formError: MutableState<String?>,
    name: String,
    unit: String,
): String? {
    val result = tryAddCareName(emptyList(), draft.tonicCustomNames, name)
    if (result is CareNameAddResult.Rejected) {
        return context.getString(result.messageRes)
    }
    val unitError = validateMedicineUnit(unit, false)
    if (unitError != null) {
        return context.getString(unitError)
    }
    val trimmedUnit = unit.trim()
    when (result) {
        is CareNameAddResult.Rejected -> error("补剂名已通过校验")
        is CareNameAddResult.AlreadyKnown -> {
            // A known tonic must already have a unit in tonicUnits, otherwise this throws.
            val knownUnit = draft.tonicUnits[result.name.trim()]
                ?: error("补剂没有单位: ${result.name}")
            // For a known tonic the stored unit is used and the typed unit is ignored.
            confirmAddTonicSelect(draft, result.name, knownUnit)
            draft.addCareKind = null
            return null
        }
        is CareNameAddResult.Appended -> {
            if (babyState.value == null) {
                return context.getString(R.string.common_create_baby_first)
            }
            val units = withRememberedMedicineUnit(draft.tonicUnits, result.name, trimmedUnit)
            confirmAddTonicSelect(draft, result.name, trimmedUnit)
            draft.addCareKind = null
            persistCatalog(
                draft, scope, babyState, persistMutex, model, context, formError, "tonic",
                result.custom, units,
            )
            return null
        }
    }
}

// Adds the tonic with a default amount of 1 unless it is already in the list.
private fun confirmAddTonicSelect(draft: CareDraft, name: String, unit: String) {
    // Items are matched by exact name. With items [A 2.0 ml], adding A changes nothing, while
    // adding B appends B 1.0 with the given unit.
    if (draft.tonicItems.any { it.name == name }) return
    draft.tonicItems = draft.tonicItems + TonicItem(name, 1.0, unit)
}
