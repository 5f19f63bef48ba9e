/*
 * Backs a form for adding a new milk lot or editing an existing one, and holds each field as
 * Compose state that the UI reads and writes. load must run first. It resolves the current baby
 * and its fridge TTL, copies a stored lot into the fields when given an id, and sets loaded, which
 * gates tryChangeLocation and save. previewExpiresAt derives the shown expiry from the same fields
 * through MilkExpiry. save and discard pass the result to the repository on viewModelScope and
 * call onDone only on success.
 */
package com.cyvador.bubbook.ui.inventory

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkInventoryRepository
import com.cyvador.bubbook.data.parentError
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Lot add/edit form.
 */
class InventoryLotViewModel(application: Application) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val lotRepo = MilkInventoryRepository(application)

    /**
     * Null means add mode and non-null means edit mode; this choice decides the branch taken in
     * previewExpiresAt, tryChangeLocation and save.
     */
    var existing: MilkInventoryLotEntity? by mutableStateOf(null)
    var amountMl by mutableIntStateOf(120)
    var remainingMl by mutableIntStateOf(0)
    /**
     * Only changeRemainingMl sets this and load clears it, so save sends remainingMl only after
     * the user touched it; otherwise updateLot receives null.
     */
    var remainingEdited by mutableStateOf(false)
        private set
    var location by mutableStateOf("fridge")
    var storedAt by mutableLongStateOf(System.currentTimeMillis())
    var note by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    var saving by mutableStateOf(false)
    var loaded by mutableStateOf(false)
        private set
    var babyName by mutableStateOf<String?>(null)
    /**
     * Default until load replaces it with the baby's validated value; every MilkExpiry call
     * receives it.
     */
    var fridgeTtlDays by mutableIntStateOf(4)

    suspend fun load(lotId: String?) {
        // Reset first so a reused instance never shows an earlier lot or error while loading; on
        // any failure loaded stays false and the form stays locked.
        loaded = false
        existing = null
        error = null
        try {
            // With no baby selected, error(...) throws IllegalStateException, which the generic
            // catch below turns into the loading-failed message.
            val baby = babyRepo.resolveCurrentBaby()
                ?: error("请先选择宝宝")
            babyName = baby.nickName
            fridgeTtlDays = MilkExpiry.requireFridgeTtlDays(baby.fridgeTtlDays)
            if (!lotId.isNullOrBlank()) {
                // UUID.fromString throws on a malformed id, which the same catch handles.
                val lot = lotRepo.getById(UUID.fromString(lotId))
                if (lot == null) {
                    error = getApplication<Application>().getString(
                        R.string.copy_record_is_missing_or_was_deleted,
                    )
                    // Returns without setting loaded, so save and location changes stay ignored
                    // for a missing record.
                    return
                }
                existing = lot
                amountMl = lot.amountMl
                remainingMl = lot.remainingMl
                remainingEdited = false
                location = lot.location
                storedAt = lot.storedAt
                note = lot.note
            }
            loaded = true
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not reported as a load
            // failure.
            throw e
        } catch (e: Exception) {
            error = getApplication<Application>().parentError(
                TAG,
                "加载奶袋失败",
                e,
                R.string.common_loading_failed,
            )
        }
    }

    fun changeRemainingMl(value: Int) {
        remainingMl = value
        remainingEdited = true
    }

    /**
     * A new lot gets inbound expiry from the form's location and storedAt. An untouched existing
     * lot is recomputed by resolveForEdit from its old and new location and storedAt. Any other
     * lot only shifts its stored expiresAt for a location change, so storedAt edits do not move
     * its expiry.
     */
    fun previewExpiresAt(now: Long = System.currentTimeMillis()): Long {
        val current = existing
        return when {
            current == null -> MilkExpiry.expiresAtForInbound(location, storedAt, now, fridgeTtlDays)

            MilkInventoryLogic.isUntouched(current) -> MilkExpiry.resolveForEdit(
                current.location,
                current.storedAt,
                current.expiresAt,
                current.thawed,
                location,
                storedAt,
                now,
                fridgeTtlDays,
            ).expiresAt

            else -> MilkExpiry.applyLocationChange(
                current.location,
                location,
                current.thawed,
                current.expiresAt,
                now,
                fridgeTtlDays,
            ).expiresAt
        }
    }

    fun tryChangeLocation(next: String) {
        // Ignored until load has completed.
        if (!loaded) return
        val current = existing
        if (current != null && next != current.location) {
            // Validate the move from the current location before updating the location.
            try {
                // The result is discarded because the call serves only as a check; any exception
                // it throws keeps the old location.
                MilkExpiry.applyLocationChange(
                    currentLocation = current.location,
                    newLocation = next,
                    thawed = current.thawed,
                    expiresAt = current.expiresAt,
                    changeAt = System.currentTimeMillis(),
                    fridgeTtlDays = fridgeTtlDays,
                )
            } catch (e: Exception) {
                error = getApplication<Application>().parentError(
                    TAG,
                    "修改存放位置失败",
                    e,
                    R.string.copy_location_can_t_be_changed,
                )
                return
            }
        }
        // Also reached in add mode, or when next equals the stored location, with no validation.
        location = next
        error = null
    }

    fun save(onDone: () -> Unit) {
        // Guards against a double submit while a save is in flight.
        if (!loaded || saving) return
        // Captured before launch so the add-or-update branch follows the lot held at the time of
        // the tap.
        val current = existing
        saving = true
        error = null
        viewModelScope.launch {
            try {
                val baby = babyRepo.resolveCurrentBaby()
                    ?: error("请先选择宝宝")
                if (current == null) {
                    lotRepo.addLot(
                        babyId = baby.id,
                        amountMl = amountMl,
                        location = location,
                        storedAt = storedAt,
                        note = note,
                    )
                } else {
                    // Passes the loaded lot's updatedAt as the expected value, so the repository
                    // can compare it with the stored lot.
                    lotRepo.updateLot(
                        lotId = current.id,
                        amountMl = amountMl,
                        location = location,
                        storedAt = storedAt,
                        note = note,
                        remainingMl = remainingMl.takeIf { remainingEdited },
                        baseUpdatedAt = current.updatedAt,
                    )
                }
                // saving stays true on success, keeping the form disabled while onDone moves away.
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError(
                    TAG,
                    "保存奶袋失败",
                    e,
                    R.string.common_save_failed,
                )
                saving = false
            }
        }
    }

    fun discard(onDone: () -> Unit) {
        // In add mode this throws synchronously to the caller, before saving is set.
        val lot = existing ?: error("没有可丢弃的袋")
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                lotRepo.discard(lot.id)
                onDone()
            } catch (e: Exception) {
                error = getApplication<Application>().parentError(
                    TAG,
                    "丢弃奶袋失败",
                    e,
                    R.string.copy_couldn_t_discard,
                )
                // Reset only on failure so the user can retry.
                saving = false
            }
        }
    }

    private companion object {
        /**
         * Log tag passed to parentError with every failure message.
         */
        const val TAG = "Inventory"
    }
}
