/*
 * Builds the reminders screen state for the current baby. The baby's id drives flows of active
 * reminder rules and recorded traces, which are combined with screen-local state (notified keys,
 * permission flags, a clock tick, an error and an interval draft) into one row per reminder type.
 * onResume refreshes permissions, the clock and notified keys. setEnabled and saveHours write
 * through the repository, then reload notified keys. The interval editor is opened by openHours,
 * adjusted by changeDraftHours or setDraftHours, and closed by dismissHours or a successful
 * saveHours.
 */
package com.cyvador.bubbook.ui.reminders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.reminders.ReminderNotifiedStore
import com.cyvador.bubbook.data.reminders.ReminderPermissions
import com.cyvador.bubbook.data.reminders.ReminderRepository
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import com.cyvador.bubbook.data.reminders.ReminderTypes
import com.cyvador.bubbook.data.traces.TraceRepository
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RemindersViewModel(application: Application) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val reminderRepo = ReminderRepository(application)
    private val traceRepo = TraceRepository(application)
    private val notifiedStore = ReminderNotifiedStore(application)

    /**
     * Localized message from a failed save; each successful save resets it to null.
     */
    private val error = MutableStateFlow<String?>(null)
    /**
     * Only onResume advances this, so subtitles are computed against the time of the last resume,
     * not a live clock.
     */
    private val nowTick = MutableStateFlow(System.currentTimeMillis())
    /**
     * Reminder type to stored notified key; stays empty until refreshNotified first runs, so every
     * row starts as never notified.
     */
    private val notifiedKeys = MutableStateFlow<Map<String, String>>(emptyMap())
    private val permission = MutableStateFlow(PermissionFlags())
    private val editingType = MutableStateFlow<String?>(null)
    private val editingHours = MutableStateFlow(3)

    /**
     * With WhileSubscribed the value is null until the UI collects, and again after five seconds
     * without collectors; setEnabled and saveHours read it directly.
     */
    private val baby: StateFlow<BabyEntity?> =
        BabyDataStore.currentBabyIdFlow(application)
            .distinctUntilChanged()
            .map { id ->
                // Fall back to the resolved current baby when no id is stored or it no longer matches a baby.
                try {
                    // A malformed stored id makes UUID.fromString throw, which the catch turns
                    // into null rather than the fallback baby.
                    if (id == null) babyRepo.resolveCurrentBaby()
                    else babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
                } catch (e: Exception) { null }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * flatMapLatest drops the previous baby's rule query as soon as the baby changes, so rows
     * never mix two babies.
     */
    private val rulesFlow = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else reminderRepo.observeActiveByBaby(b.id)
    }
    private val tracesFlow = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else traceRepo.observeTraces(b.id)
    }
    /**
     * The typed combine overloads stop at five flows, so the two editor flows are first paired
     * into one.
     */
    private val chrome = combine(
        notifiedKeys,
        permission,
        nowTick,
        error,
        combine(editingType, editingHours) { type, hours -> type to hours }
    ) { notifiedMap, permFlags, tick, err, edit ->
        Chrome(
            keys = notifiedMap,
            perm = permFlags,
            now = tick,
            err = err,
            editType = edit.first,
            editHours = edit.second,
        )
    }

    /**
     * localeEpoch is combined only to re-emit, and so re-read strings, when the app language
     * changes; its value is ignored.
     */
    val uiState: StateFlow<RemindersUiState> = combine(
        baby,
        rulesFlow,
        tracesFlow,
        chrome,
        localeEpoch,
    ) { b, rules, traces, chromeState, _ ->
        val rulesByType = rules.associateBy { it.type }
        // groupBy only yields non-empty lists, so maxBy cannot fail here; it keeps the newest
        // trace per type.
        val latestByType = traces.groupBy { it.type }.mapValues { (_, list) ->
            list.maxBy { it.time }
        }
        val zone = ZoneId.systemDefault()
        // Strings come from a context for the app's chosen language, not the system locale.
        val ctx = getApplication<Application>().forAppLanguage()
        RemindersUiState(
            baby = b,
            noBaby = b == null,
            rows = ReminderTypes.ALL.map { type ->
                val rule = rulesByType[type]
                val last = latestByType[type]
                ReminderRowUi(
                    type = type,
                    title = ctx.getString(ReminderTypes.titleRes(type)),
                    enabled = rule != null,
                    hours = rule?.intervalHours ?: 3,
                    detail = ReminderTypes.subtitleDetail(
                        rule != null,
                        rule?.intervalHours ?: 3,
                        last?.id,
                        last?.time,
                        // A blank stored key means nothing has been notified yet.
                        chromeState.keys[type]?.ifBlank { null },
                        chromeState.now,
                        zone,
                        ctx.getString(R.string.reminder_need_first),
                        ctx.getString(R.string.reminder_catch_up),
                    ) { ctx.getString(R.string.reminder_next, it) },
                )
            },
            notificationDenied = chromeState.perm.notificationDenied,
            exactAlarmDenied = chromeState.perm.exactAlarmDenied,
            editingType = chromeState.editType,
            editingHours = chromeState.editHours,
            error = chromeState.err,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RemindersUiState())

    fun onResume() {
        // Captured before refreshing so a reschedule happens only on the denied-to-granted
        // transition: denied before and granted now triggers it, granted both times does not.
        val hadExactMissing = permission.value.exactAlarmDenied
        refreshPermissions()
        nowTick.value = System.currentTimeMillis()
        val b = baby.value
        if (b != null) {
            // Without a loaded baby, only permissions and the clock are refreshed.
            viewModelScope.launch { refreshNotified(b.id) }
            if (hadExactMissing && !permission.value.exactAlarmDenied) {
                ReminderScheduler.get(getApplication()).rescheduleBaby(b.id)
            }
        }
    }

    fun setEnabled(type: String, enabled: Boolean) {
        // Throws on the caller's thread, before any coroutine starts, when no baby is loaded.
        val b = baby.value ?: throw IllegalStateException("先选一个宝宝")
        viewModelScope.launch {
            try {
                reminderRepo.setEnabled(b.id, type, enabled)
                error.value = null
                // Reloads the keys so the subtitles match the store after the change.
                refreshNotified(b.id)
            } catch (e: Exception) {
                error.value = getApplication<Application>().forAppLanguage().parentError(
                    "Reminder",
                    "保存提醒失败",
                    e,
                    R.string.copy_couldn_t_save_reminder,
                )
            }
        }
    }

    fun openHours(type: String, hours: Int) {
        editingType.value = type
        editingHours.value = hours
    }

    fun changeDraftHours(delta: Int) {
        // Clamps to 1 to 24 hours, for example 23 + 3 gives 24 and 2 - 5 gives 1.
        editingHours.value = (editingHours.value + delta).coerceIn(1, 24)
    }

    fun setDraftHours(hours: Int) {
        // Validation runs before assignment, so any exception it raises leaves the draft
        // unchanged.
        ReminderTypes.requireHours(hours)
        editingHours.value = hours
    }

    fun dismissHours() {
        // The draft hours are kept; the next openHours overwrites them.
        editingType.value = null
    }

    fun saveHours() {
        // Does nothing when no editor is open.
        val type = editingType.value ?: return
        val b = baby.value ?: throw IllegalStateException("先选一个宝宝")
        // Read before launching, so draft changes made during the save do not alter the saved
        // value.
        val hours = editingHours.value
        viewModelScope.launch {
            try {
                reminderRepo.setHours(b.id, type, hours)
                // The editor closes only on success; after a failure it stays open beside the
                // error.
                editingType.value = null
                error.value = null
                refreshNotified(b.id)
            } catch (e: Exception) {
                error.value = getApplication<Application>().forAppLanguage().parentError(
                    "Reminder",
                    "保存提醒间隔失败",
                    e,
                    R.string.copy_couldn_t_save_interval,
                )
            }
        }
    }

    private fun refreshPermissions() {
        permission.value = PermissionFlags(
            notificationDenied = !ReminderPermissions.notificationsEnabled(getApplication()),
            exactAlarmDenied = !ReminderPermissions.exactAlarmEnabled(getApplication()),
        )
    }

    private suspend fun refreshNotified(babyId: UUID) {
        val userId = babyRepo.requireCurrentUserId()
        // Every type gets an entry, with an empty string when nothing is stored, which uiState
        // reads as not yet notified.
        notifiedKeys.value = ReminderTypes.ALL.associateWith { type ->
            notifiedStore.get(userId, babyId, type).orEmpty()
        }
    }
}
