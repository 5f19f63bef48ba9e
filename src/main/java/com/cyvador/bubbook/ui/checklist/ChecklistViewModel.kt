/*
 * Keeps the checklist screen state for the currently selected baby and turns user actions into
 * repository writes. The stored baby id is resolved to a baby, and flatMapLatest switches to that
 * baby's item stream. The items, permissions, the current time, the editor draft, the pending
 * delete and the error are combined into one uiState. Editor methods copy the draft synchronously,
 * while save, toggle, open-edit and delete run in viewModelScope and report failures through
 * error. The change methods only work after openAdd or openEdit has opened a draft, and
 * confirmDelete only works after askDelete.
 */
package com.cyvador.bubbook.ui.checklist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.checklist.ChecklistItemEntity
import com.cyvador.bubbook.data.checklist.ChecklistKinds
import com.cyvador.bubbook.data.checklist.ChecklistNextFire
import com.cyvador.bubbook.data.checklist.ChecklistRepository
import com.cyvador.bubbook.data.checklist.ChecklistScheduler
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.localeEpoch
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.reminders.ReminderPermissions
import com.cyvador.bubbook.ui.i18n.UiCopy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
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

/**
 * 备忘清单页状态：当前宝宝的清单事项、提醒权限、新增/编辑面板与删除确认。
 * 写操作委托 [ChecklistRepository]；到期判定见 [ChecklistNextFire]。
 */
class ChecklistViewModel(application: Application) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val repo = ChecklistRepository(application)

    /**
     * Holds the single message the screen shows. Each failing coroutine writes a parentError
     * string here, and each successful write clears it to null.
     */
    private val error = MutableStateFlow<String?>(null)

    /** 当前「此刻」（ms），用于排列与到期判定；[onResume] 时刷新。 */
    private val nowTick = MutableStateFlow(System.currentTimeMillis())
    /**
     * Keeps the ChecklistPerm defaults until refreshPermissions runs, which happens only from
     * onResume.
     */
    private val permission = MutableStateFlow(ChecklistPerm())

    /** 新增/编辑面板：null = 关；非空 = 开（[ChecklistEditorState.itemId] 区分新增/编辑）。 */
    private val editor = MutableStateFlow<ChecklistEditorState?>(null)
    /**
     * Id of the item waiting for delete confirmation; null means no dialog. askDelete sets it and
     * confirmDelete reads and clears it.
     */
    private val deletingId = MutableStateFlow<UUID?>(null)

    /**
     * distinctUntilChanged stops a repeated emission of the same id from querying the repository
     * again. WhileSubscribed(5_000) keeps the upstream running for five seconds after the last
     * collector leaves.
     */
    private val baby: StateFlow<BabyEntity?> =
        BabyDataStore.currentBabyIdFlow(application)
            .distinctUntilChanged()
            .map { id ->
                try {
                    // A stored id with no matching baby also falls back to resolveCurrentBaby. A
                    // malformed id makes UUID.fromString throw, which lands in the catch below.
                    if (id == null) babyRepo.resolveCurrentBaby()
                    else babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
                } catch (e: Exception) {
                    null // 解析失败 → 按无可用宝宝
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // 随当前宝宝切换，观察其未删除的清单事项；无宝宝时为空表。
    private val itemsFlow: Flow<List<ChecklistItemEntity>> = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else repo.observeActiveByBaby(b.id)
    }

    // combine 上限 5 元 → 把 (error, editor, deletingId) 先 nest 合成 triple，再与其余 stream 同合。
    val uiState: StateFlow<ChecklistUiState> = combine(
        baby,
        itemsFlow,
        combine(permission, nowTick) { perm, now -> perm to now },
        combine(error, editor, deletingId) { error, editor, delId -> Triple(error, editor, delId) },
        localeEpoch,
    ) { b, items, permNow, errEdtDel, _ ->
        val error = errEdtDel.first
        // Unpacks the nested Pair and Triple. The localeEpoch value is ignored, but each emission
        // from it reruns this block so that UiCopy.from builds the text again.
        val editor = errEdtDel.second
        val delId = errEdtDel.third
        val perm = permNow.first
        val nowMs = permNow.second
        // The zone is read on every recompute, so rows use whatever system zone is current when an
        // input emits.
        val zone = ZoneId.systemDefault()
        // Rows are built for nowMs, a snapshot, so due state only changes when nowTick or the
        // items change and not as the clock runs.
        ChecklistUiState(
            b,
            b == null,
            ChecklistPresentation.rowsOf(items, nowMs, zone, UiCopy.from(getApplication())),
            perm.notificationDenied,
            perm.exactAlarmDenied,
            editor,
            delId,
            error,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChecklistUiState())

    /**
     * 回前台：刷新权限 + 重取此刻；若精确闹钟刚被允许且有当前宝宝，重挂它的提醒。
     */
    fun onResume() {
        // Read before refreshPermissions overwrites it. Comparing old and new catches only a
        // denied-to-allowed change: true before and false after triggers a reschedule, while
        // allowed both times does nothing.
        val hadExactDenied = permission.value.exactAlarmDenied
        refreshPermissions()
        // A new tick makes uiState recompute the rows against the fresh time.
        nowTick.value = System.currentTimeMillis()
        baby.value?.id?.let { babyId ->
            if (hadExactDenied && !permission.value.exactAlarmDenied) {
                ChecklistScheduler.get(getApplication()).rescheduleBaby(babyId)
            }
        }
    }

    /**
     * 打开新增面板：以今天为基准重置为新建缺省，并清掉错误。
     */
    fun openAdd() {
        // Replaces any open draft, even one being edited, with new-item defaults.
        val today = LocalDate.now(ZoneId.systemDefault())
        editor.value = newChecklistEditor(today)
        error.value = null
    }

    /**
     * 打开编辑：按 [itemId] 从仓库取事项预填面板；事项不存在、已删除或排期无效时报错。
     */
    fun openEdit(itemId: UUID) {
        // The editor stays unchanged until every check below passes. Any throw, including from
        // requireNotNull, goes to the catch block.
        viewModelScope.launch {
            try {
                val item = repo.getById(itemId)
                    ?: throw IllegalStateException("清单事项不存在")
                if (item.deleted) throw IllegalStateException("已删除的事项不能编辑")
                // Throws on an invalid schedule, which turns into the open-failed error.
                ChecklistKinds.requireSchedule(item)
                val today = LocalDate.now(ZoneId.systemDefault())
                // The seed supplies defaults for the fields that the item's kind does not use.
                val seed = newChecklistEditor(today)
                val zone = ZoneId.systemDefault()
                // scheduleDay is a shared field: it holds the weekday for weekly, the month day
                // for monthly and the day count for interval_days, the same mapping saveEditor
                // writes back.
                val isDaysEdit = item.scheduleKind == "interval_days"
                val editState = seed.copy(
                    itemId = item.id,
                    title = item.title,
                    kind = item.scheduleKind,
                    note = item.note,
                    // 持久字段以事项为准；与所选 kind 无关的字段取缺省。
                    dailyMinutes = item.dailyMinutes ?: seed.dailyMinutes,
                    intervalHours = item.intervalHours ?: seed.intervalHours,
                    weekday = if (item.scheduleKind == "weekly") requireNotNull(item.scheduleDay) else seed.weekday,
                    monthDay = if (item.scheduleKind == "monthly") requireNotNull(item.scheduleDay) else seed.monthDay,
                    intervalDays = if (isDaysEdit) requireNotNull(item.scheduleDay) else seed.intervalDays,
                    intervalByDays = isDaysEdit,
                    // 按天间隔：记下原到期日与上次完成日。
                    daysOriginal = if (isDaysEdit) {
                        // Both dates are LocalDate values in the system zone. The last-completed
                        // date is null when the item was never completed.
                        ChecklistDaysOriginal(
                            ChecklistNextFire.intervalDaysDueDate(item, zone),
                            item.lastCompletedAt?.let { ChecklistNextFire.localDate(it, zone) },
                        )
                    } else {
                        null
                    },
                )
                // error is cleared only when the draft has opened.
                editor.value = editState
                error.value = null
            } catch (e: Exception) {
                // The message comes from parentError and is what the screen displays; the editor
                // is left as it was.
                error.value = getApplication<Application>().parentError(
                    "Checklist",
                    "打开清单事项失败",
                    e,
                    R.string.copy_couldn_t_open_the_item,
                )
            }
        }
    }

    /** 关闭新增/编辑面板（丢弃草稿）。 */
    fun dismissEditor() { editor.value = null }

    /**
     * Like every change method, it silently does nothing when no editor is open.
     */
    fun changeTitle(value: String) {
        val old = editor.value ?: return
        editor.value = old.copy(title = value)
    }

    fun changeNote(value: String) {
        val old = editor.value ?: return
        editor.value = old.copy(note = value)
    }

    /** 换选类型，见 [withKind]。 */
    fun changeKind(kind: String) {
        val old = editor.value ?: return
        editor.value = old.withKind(kind)
    }

    /** 间隔类型内「按天 / 按小时」切换，见 [withIntervalUnit]。 */
    fun changeIntervalUnit(byDays: Boolean) {
        val old = editor.value ?: return
        editor.value = old.withIntervalUnit(byDays)
    }

    /** 按天间隔步进：[delta] 加到 intervalDays（钳到 [2, 30]）。 */
    fun changeIntervalDays(delta: Int) {
        val old = editor.value ?: return
        // For example, 30 + 1 = 31 is clamped to 30, and 2 − 1 = 1 is clamped to 2, before
        // withIntervalDays sees the value.
        editor.value = old.withIntervalDays((old.intervalDays + delta).coerceIn(2, 30))
    }

    /** 按天间隔直接设值，经 [withIntervalDays] 收口。 */
    fun setIntervalDays(days: Int) {
        val old = editor.value ?: return
        // Not clamped here; the value passes to withIntervalDays as given.
        editor.value = old.withIntervalDays(days)
    }

    /** 改选起作日期，以今天为基准，见 [withStart]。 */
    fun changeStart(date: LocalDate) {
        val old = editor.value ?: return
        // Today is taken at call time in the system zone.
        editor.value = old.withStart(date, LocalDate.now(ZoneId.systemDefault()))
    }

    /** 选周几。 */
    fun changeWeekday(day: Int) {
        // The range check runs before the editor null check, so an out-of-range day throws even
        // when the editor is closed, and nothing here catches it.
        check(day in ChecklistKinds.WEEKDAYS) { "周几越界: $day" }
        val old = editor.value ?: return
        editor.value = old.copy(weekday = day)
    }

    /** 选几号。 */
    fun changeMonthDay(day: Int) {
        check(day in ChecklistKinds.MONTH_DAYS) { "几号越界: $day" }
        val old = editor.value ?: return
        editor.value = old.copy(monthDay = day)
    }

    /** 设每日提醒时刻（当日分钟数）。 */
    fun changeDailyMinutes(minutes: Int) {
        // Validated before the editor check, in the same way as changeWeekday.
        ChecklistKinds.requireDailyMinutes(minutes)
        val old = editor.value ?: return
        editor.value = old.copy(dailyMinutes = minutes)
    }

    /** 按小时间隔步进：[delta] 加到 intervalHours（钳到 [1, 24]）。 */
    fun changeIntervalHours(delta: Int) {
        val old = editor.value ?: return
        // For example, 24 + 1 = 25 becomes 24, and 1 − 1 = 0 becomes 1.
        editor.value = old.copy(intervalHours = (old.intervalHours + delta).coerceIn(1, 24))
    }

    /** 按小时间隔直接设值。 */
    fun setIntervalHours(hours: Int) {
        // Unlike the stepper, a direct value is validated and not clamped.
        ChecklistKinds.requireHours(hours)
        val old = editor.value ?: return
        editor.value = old.copy(intervalHours = hours)
    }

    /** 按所选 kind 组装字段 → 校验 → 新增或更新；成功关面板并清错误。 */
    fun saveEditor() {
        val current = editor.value ?: return
        // Without a baby the error is shown and the editor stays open with its draft.
        val babyId = baby.value?.id ?: run {
            error.value = getApplication<Application>().forAppLanguage().getString(R.string.common_pick_baby_first)
            return
        }
        // The trimmed title is what gets saved. A title of "  " trims to empty and is rejected.
        val title = current.title.trim()
        if (title.isEmpty()) {
            error.value = getApplication<Application>().forAppLanguage().getString(R.string.copy_enter_an_item_title)
            return
        }
        val kind = current.kind
        // 按小时间隔不用每日时刻，只有它写间隔小时数。
        val dailyMin = if (kind == "interval") null else current.dailyMinutes
        // For a weekly item, dailyMin keeps the draft's minutes, hours is null and sched is the
        // weekday. For an interval item, only hours is set.
        val hours = if (kind == "interval") current.intervalHours else null
        val sched = when (kind) { "interval_days" -> current.intervalDays; "weekly" -> current.weekday; "monthly" -> current.monthDay; else -> null }
        // Captured before the coroutine starts, so the start date reflects the moment of the tap.
        val now = LocalDateTime.now(ZoneId.systemDefault())
        // 仅按天间隔写起作日期（由今天与当前钟点算出）；其余 kind 传 null。
        val dueStart = if (kind == "interval_days") {
            // Passes the minute of the day: 14:30 gives 14 × 60 + 30 = 870.
            ChecklistDaysDraft.savedStart(current, now.toLocalDate(), now.hour * 60 + now.minute)
        } else {
            null
        }
        // The validation above is synchronous; only the repository write is launched.
        viewModelScope.launch {
            try {
                val noteText = current.note.trim()
                val id = current.itemId
                // A null itemId means the draft came from openAdd, so a new item is added.
                if (id == null) {
                    repo.add(
                        babyId,
                        title,
                        kind,
                        dailyMinutes = dailyMin,
                        intervalHours = hours,
                        scheduleDay = sched,
                        note = noteText,
                        startDate = dueStart,
                    )
                } else {
                    // 末参：是否手动选过起作日期。
                    repo.update(
                        id,
                        title,
                        kind,
                        dailyMinutes = dailyMin,
                        intervalHours = hours,
                        scheduleDay = sched,
                        note = noteText,
                        startDate = dueStart,
                        rescheduleStartDate = current.pickedStart != null,
                    )
                }
                // Cleared only after the write succeeds. On failure the draft stays open for a
                // retry.
                editor.value = null
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError(
                    "Checklist",
                    "保存清单事项失败",
                    e,
                    R.string.copy_couldn_t_save_the_item,
                )
            }
        }
    }

    /** 设 [itemId] 事项的完成态。 */
    fun toggle(itemId: UUID, completed: Boolean) {
        // A success clears any earlier error.
        viewModelScope.launch {
            try {
                repo.setCompleted(itemId, completed)
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError(
                    "Checklist",
                    "勾掉清单失败",
                    e,
                    R.string.copy_couldn_t_check_off,
                )
            }
        }
    }

    // ── 删除确认 ────────────────────────

    fun askDelete(itemId: UUID) {
        // 删正在编辑的事项 → 关编辑面板，防再保存复活。
        if (editor.value?.itemId == itemId) editor.value = null
        // A second askDelete replaces the pending id.
        deletingId.value = itemId
    }

    /**
     * Only closes the dialog; the item is untouched.
     */
    fun dismissDelete() { deletingId.value = null }

    fun confirmDelete() {
        // Does nothing when no delete is pending.
        val itemId = deletingId.value ?: return
        viewModelScope.launch {
            try {
                repo.softDelete(itemId)
                // Cleared only after softDelete succeeds, so the dialog stays open when it fails.
                deletingId.value = null
                // 删正在编辑的事项 → 关编辑面板（防再保存复活）；删其它事项不动面板。
                if (editor.value?.itemId == itemId) editor.value = null
                error.value = null
            } catch (e: Exception) {
                error.value = getApplication<Application>().parentError(
                    "Checklist",
                    "删除清单事项失败",
                    e,
                    R.string.common_delete_failed,
                )
            }
        }
    }

    /** 读取通知与精确闹钟权限。 */
    private fun refreshPermissions() {
        // The fields store the negation, so true means the permission is denied.
        val ctx = getApplication<Application>()
        permission.value = ChecklistPerm(
            notificationDenied = !ReminderPermissions.notificationsEnabled(ctx),
            exactAlarmDenied = !ReminderPermissions.exactAlarmEnabled(ctx),
        )
    }
}
