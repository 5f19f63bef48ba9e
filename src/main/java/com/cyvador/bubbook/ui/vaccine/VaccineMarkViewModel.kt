/*
 * Holds the editable state of one vaccine plan row for a Compose screen and turns user actions
 * into repository writes. load must run first: it fills entry and its editable copies included,
 * recommendedYmd, actualAt and note, and sets loaded whether or not it succeeds. Each write action
 * needs a loaded entry, claims the saving flag, runs on viewModelScope and calls onDone on
 * success. On failure it stores a message in error and clears saving. Edits to included and
 * recommendedYmd are compared with entry, so only changed fields are written before the action's
 * own write.
 */
package com.cyvador.bubbook.ui.vaccine

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.data.vaccine.ChinaVaccineTemplate
import com.cyvador.bubbook.data.vaccine.CnComboMode
import com.cyvador.bubbook.data.vaccine.VaccinePlanEntity
import com.cyvador.bubbook.data.vaccine.VaccinePlanRepository
import com.cyvador.bubbook.data.vaccine.hasReplaceableForCombo
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * State and actions for marking a single vaccine plan entry.
 *
 * - [load] — resolves the plan row (by id or, for "from-trace", by its trace id),
 *   prefilling recommendedYmd from the stored text and actualAt from the linked
 *   trace's time or the actual date at 12:00.
 * - [mark] / [saveCompleted] / [savePlan] — persist included/recommendedYmd edits
 *   first, then run their own write.
 * - [revoke] / [deleteCustom] — single repository calls.
 * - Failures are shown through parentError in [error].
 */
class VaccineMarkViewModel(application: Application) : AndroidViewModel(application) {
    private val planRepo = VaccinePlanRepository(application)
    private val traceRepo = TraceRepository(application)

    /**
     * The row as loaded. The editable fields below start as copies of it, and planDirty and
     * persistPlanThen compare against it. Only load assigns it, so it keeps the loaded values
     * after a save.
     */
    var entry by mutableStateOf<VaccinePlanEntity?>(null)
    var included by mutableStateOf(true)
    var recommendedYmd by mutableStateOf("")
    /**
     * Null means no time has been chosen. mark then falls back to the current minute, while
     * saveCompleted fails.
     */
    var actualAt by mutableStateOf<LocalDateTime?>(null)
    var note by mutableStateOf("")
    var error by mutableStateOf<String?>(null)
    /**
     * Guards every write action. It is cleared only on failure, so after a successful action any
     * further call on this instance returns early.
     */
    var saving by mutableStateOf(false)
    /**
     * Set true on both success and failure so the screen can stop waiting. Check error to tell the
     * two apart.
     */
    var loaded by mutableStateOf(false)

    /** True when the baby's plan has rows that this combo entry can replace. */
    var canPromptComboLink by mutableStateOf(false)

    /** Apply the CN combo bundle (PENTA or TETRA, by this entry's template key) for
     *  the entry's baby. A changed recommendedYmd is persisted first.
     *  Does nothing for entries that are neither a penta nor a tetra key. */
    fun applyComboLink(onDone: () -> Unit) {
        val e = entry ?: return
        if (saving) return
        // Keys that are neither penta nor tetra return before saving is set, so the flag stays
        // false.
        val mode = when {
            ChinaVaccineTemplate.isPentaKey(e.templateKey) -> CnComboMode.PENTA
            ChinaVaccineTemplate.isTetraKey(e.templateKey) -> CnComboMode.TETRA
            else -> return
        }
        saving = true
        viewModelScope.launch {
            try {
                // Only the date is written before the bundle. An included change is not persisted
                // by this action.
                if (recommendedYmd != e.recommendedDate) {
                    planRepo.updateRecommendedDate(e.id, recommendedYmd)
                }
                planRepo.applyCnBundle(e.babyId, mode, emptyMap())
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "保存接种计划失败", ex, R.string.copy_couldn_t_save_the_plan)
                saving = false
            }
        }
    }

    /**
     * Drops seconds and nanoseconds, so 10:37:42.5 becomes 10:37:00.
     */
    private fun nowMinute(): LocalDateTime = LocalDateTime.now().withSecond(0).withNano(0)

    fun load(entryId: String, traceId: String?) {
        viewModelScope.launch {
            try {
                // The error calls here are the standard-library function that throws
                // IllegalStateException, not the error property. The catch below turns that, or a
                // malformed id rejected by UUID.fromString, into the load-failed message.
                val e = if (entryId == "from-trace") {
                    // Opened from the timeline: resolve the plan row through its trace.
                    val tid = traceId ?: error("时间线打开标记页必须带 traceId")
                    planRepo.getByTraceId(UUID.fromString(tid))
                        ?: error("疫苗接种记录没有对应计划行")
                } else {
                    planRepo.getById(UUID.fromString(entryId)) ?: error("计划行不存在")
                }
                // Siblings are only needed for the combo-link prompt on a
                // not-completed, excluded combo row.
                val siblings = if (!e.completed && !e.included &&
                    ChinaVaccineTemplate.isComboKey(e.templateKey)) {
                    planRepo.getByBaby(e.babyId)
                } else emptyList()
                entry = e
                included = e.included
                recommendedYmd = e.recommendedDate
                canPromptComboLink = hasReplaceableForCombo(siblings, e.templateKey)
                // Prefers the linked trace's time converted by administeredLocal. If there is no
                // traceId or the trace is not found, the stored actualDate is parsed with DATE_FMT
                // and set to 12:00. Rows that are not completed, or have a blank actualDate, start
                // with no time.
                actualAt = if (e.completed && e.actualDate.isNotBlank()) {
                    (e.traceId?.let { traceRepo.getTrace(it)?.time }?.let {
                        ChinaVaccineTemplate.administeredLocal(it)
                    } ?: LocalDate.parse(e.actualDate, ChinaVaccineTemplate.DATE_FMT).atTime(12, 0))
                } else null
                // Note comes from the linked trace, if any.
                note = e.traceId?.let { traceRepo.getTrace(it)?.note } ?: ""
                loaded = true
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "加载接种记录失败", ex, R.string.common_loading_failed)
                // entry stays null on failure, so every write action returns at its first line.
                loaded = true
            }
        }
    }

    /** True when included/recommendedYmd differ from the stored row. */
    val planDirty: Boolean
        get() { val e = entry ?: return false
            // Example: a row loaded with included true becomes dirty as soon as included is turned
            // off, and clean again if it is turned back on.
            return included != e.included || recommendedYmd != e.recommendedDate }

    /**
     * Save only the included/recommendedYmd edits, with no completion change.
     */
    fun savePlan(onDone: () -> Unit) {
        if (entry == null) return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                // With an empty block only changed fields are written. With no edits nothing is
                // written and onDone still runs.
                persistPlanThen(block = {})
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "保存接种计划失败", ex, R.string.copy_couldn_t_save_the_plan)
                saving = false
            }
        }
    }

    /**
     * Persist plan edits, then mark the entry completed at actualAt
     * (or the current minute when unset) with the note.
     */
    fun mark(onDone: () -> Unit) {
        val e = entry ?: return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                // actualAt is read when the block runs, which is after the plan edits are written.
                persistPlanThen(block = { planRepo.markCompleted(e.id, actualAt ?: nowMinute(), note) })
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "标记接种失败", ex, R.string.copy_couldn_t_mark)
                saving = false
            }
        }
    }

    /**
     * Persist plan edits, then update the time and note of an already completed
     * entry; actualAt is required.
     */
    fun saveCompleted(onDone: () -> Unit) {
        val e = entry ?: return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                persistPlanThen(block = {
                    planRepo.updateCompleted(e.id,
                        actualAt ?: error("已种行缺少接种时刻"), note)
                })
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "保存接种记录失败", ex, R.string.common_save_failed)
                saving = false
            }
        }
    }

    /** Undo the completion mark of this entry. */
    fun revoke(onDone: () -> Unit) {
        val e = entry ?: return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                // Plan edits are not persisted here, unlike in mark and saveCompleted.
                planRepo.revoke(e.id)
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "撤销接种失败", ex, R.string.copy_couldn_t_undo)
                saving = false
            }
        }
    }

    /** Soft-delete a custom plan row. */
    fun deleteCustom(onDone: () -> Unit) {
        val e = entry ?: return
        if (saving) return
        saving = true
        viewModelScope.launch {
            try {
                // Pending included or recommendedYmd edits are not written before the delete.
                planRepo.softDeleteCustom(e.id)
                onDone()
            } catch (ex: Exception) {
                error = getApplication<Application>().parentError("Vaccine",
                    "删除接种记录失败", ex, R.string.common_delete_failed)
                saving = false
            }
        }
    }

    /**
     * Persist the included/recommendedYmd edits that differ from the loaded row,
     * then run [block]. Shared by [savePlan], [mark] and [saveCompleted].
     */
    private suspend fun persistPlanThen(block: suspend () -> Unit) {
        val e = entry ?: error("计划行未加载")
        // The two writes run in this order, each only if its field changed. If one throws, the
        // later write and block are skipped and the calling action's catch reports it.
        if (included != e.included) planRepo.setIncluded(e.id, included)
        if (recommendedYmd != e.recommendedDate) planRepo.updateRecommendedDate(e.id, recommendedYmd)
        block()
    }
}
