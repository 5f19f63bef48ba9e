/*
 * Lets a screen show the deleted records of one baby and restore or permanently delete a selection
 * of them. Calling open sets the baby ID, which switches the repository's trash flow; that list,
 * the last error and the busy flag are merged into one UI state. Both actions share runEach, which
 * runs the operation on each target in a coroutine and reports failures through errorMessage.
 */
package com.cyvador.bubbook.ui.trash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.parentError
import com.cyvador.bubbook.data.datastore.forAppLanguage
import com.cyvador.bubbook.data.traces.TraceRepository
import com.cyvador.bubbook.ui.widgets.WidgetRefresh
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 回收站 ViewModel：按宝宝观察已删除记录，支持批量恢复与彻底删除。 */
class TrashViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = TraceRepository(application)

    /**
     * Stays null until open is called, so the UI shows loaded = false until then.
     */
    private val babyId = MutableStateFlow<UUID?>(null)
    private val errorMessage = MutableStateFlow<String?>(null)
    private val busy = MutableStateFlow(false)

    /**
     * flatMapLatest drops the previous baby's trash subscription whenever the ID changes.
     */
    private val listed: Flow<TrashUi> =
        babyId.flatMapLatest { id ->
            if (id == null) flowOf(TrashUi(ready = false)) else repo.observeTrash(id).map { TrashUi(ready = true, traces = it) }
        }

    // 列表、错误与 busy 合并为同一个界面状态
    val ui: StateFlow<TrashUi> =
        combine(listed, errorMessage, busy) { state, error, isBusy -> state.copy(errorMessage = error, busy = isBusy) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), TrashUi())

    /**
     * Setting the same ID again does not restart the list, because a StateFlow ignores equal
     * values.
     */
    fun open(id: UUID) {
        babyId.value = id
    }

    fun restore(targets: List<TrashTarget>) = runEach(targets, R.string.trash_restore_failed_many) { target ->
        // 恢复后按记录类型刷新对应桌面组件
        repo.restore(target.id, target.baseUpdatedAt)
        // The type is read after restoring; a record that cannot be found or has another type
        // refreshes no widget.
        when (repo.getTrace(target.id)?.type) {
            "bottle" -> WidgetRefresh.bottle(getApplication())
            "diaper" -> WidgetRefresh.diaper(getApplication())
        }
    }

    fun purge(targets: List<TrashTarget>) = runEach(targets, R.string.trash_purge_failed_many) { target ->
        repo.purgeNow(target.id, target.baseUpdatedAt)
    }

    private fun runEach(targets: List<TrashTarget>, manyFailed: Int, op: suspend (TrashTarget) -> Unit) {
        // An empty selection throws IllegalStateException right away, before any coroutine starts.
        check(targets.isNotEmpty()) { "没有选中的记录" }
        viewModelScope.launch {
            busy.value = true
            var failCount = 0
            var firstError: Exception? = null
            try {
                // 多目标逐条独立：单条失败不短路后续
                for (t in targets) {
                    try {
                        op(t)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // 永不吞取消
                        throw e
                    } catch (e: Exception) {
                        // 记录失败数与首个错误
                        failCount++
                        if (firstError == null) firstError = e
                    }
                }
            } finally {
                // Resetting busy in finally clears the flag even when cancellation ends the loop
                // early.
                busy.value = false
            }
            // When every target succeeds this is null, which also clears an earlier error. For
            // example, if 2 of 3 targets fail, the message gets 2 and the first failure's reason.
            errorMessage.value = firstError?.let { e ->
                if (targets.size == 1) reason(e) else forAppLanguage(getApplication()).getString(manyFailed, failCount, reason(e))
            }
        }
    }

    // 把异常转成用户可读的错误文案
    private fun reason(e: Exception): String = forAppLanguage(getApplication()).parentError("Trash", "回收站操作失败", e, R.string.common_unknown_error)

}
