/*
 * Backs a settings screen where the signed-in user enables, disables and reorders record types for
 * the current baby. Whenever the user or baby changes, the enabled list and hidden custom keys are
 * read once from RecordTypePrefs. After that they are edited only in memory and written back
 * whole. uiState merges them with the baby's active custom types to build the enabled and disabled
 * lines. Each edit starts from mergedNow, updates the local flows, then calls persist.
 */
package com.cyvador.bubbook.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.custom.CustomRecordRepository
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.datastore.RecordTypePrefs
import com.cyvador.bubbook.data.datastore.isBuiltinRecordTypeKey
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.data.datastore.mergeEnabledWithCustomTypes
import com.cyvador.bubbook.data.datastore.reorderEnabledTypes
import com.cyvador.bubbook.data.datastore.toggleEnabledType
import com.cyvador.bubbook.data.datastore.unusedRecordTypes
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class RecordTypesViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val babyRepo = BabyRepository(application)
    private val customRepo = CustomRecordRepository(application)

    // 权威数据：切换用户/宝宝时从 RecordTypePrefs 读取一次；本地修改只改这两个，然后整份写回 DataStore。
    private val enabled = MutableStateFlow<List<String>>(emptyList())
    // 被关闭的自定义 prefKey：关闭时加进这里（内置不记），重新启用时从这里移除。
    private val hiddenCustomIds = MutableStateFlow<List<String>>(emptyList())
    /**
     * Starts true so edits fail their check until a user and a baby have both been resolved.
     */
    private val noBaby = MutableStateFlow(true)
    /**
     * Makes launched writes run one at a time, so two quick edits cannot interleave their
     * DataStore writes.
     */
    private val persistMutex = Mutex()

    private val userId: StateFlow<String?> = BabyDataStore.currentUserIdFlow(application)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A missing stored id, or one with no matching baby, falls back to resolveCurrentBaby.
     */
    private val baby: StateFlow<BabyEntity?> = BabyDataStore.currentBabyIdFlow(application)
        .distinctUntilChanged()
        .map { raw ->
            raw?.let { babyRepo.getBabyById(UUID.fromString(it)) }
                ?: babyRepo.resolveCurrentBaby()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * flatMapLatest drops the previous baby's query on a switch, so this list never mixes two
     * babies' custom types.
     */
    private val customs: StateFlow<List<CustomRecordTypeEntity>> = baby
        .flatMapLatest { b ->
            if (b == null) flowOf(emptyList())
            else customRepo.observeActiveByBaby(b.id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch {
            // collectLatest cancels the previous block, including its awaitCancellation, on every
            // user or baby change, so prefs load exactly once per pair.
            combine(userId, baby) { uId, b -> uId to b }.collectLatest { (uId, b) ->
                if (uId.isNullOrBlank() || b == null) {
                    noBaby.value = true
                    enabled.value = emptyList()
                    hiddenCustomIds.value = emptyList()
                    return@collectLatest
                }
                noBaby.value = true
                val bid = b.id.toString()
                // first() takes one snapshot. Later DataStore changes are not picked up until the
                // next switch, so local edits stay authoritative.
                val (e, h) = combine(
                    RecordTypePrefs.enabledFlow(getApplication(), uId, bid),
                    RecordTypePrefs.hiddenFlow(getApplication(), uId, bid)
                ) { e, h -> e to h }.first()
                enabled.value = e
                hiddenCustomIds.value = h
                noBaby.value = false
                // 保持当前用户/宝宝不变，直到下一次切换
                awaitCancellation()
            }
        }
    }

    val uiState: StateFlow<RecordTypesUiState> = combine(
        noBaby, baby, enabled, hiddenCustomIds, customs
    ) { nb, b, onList, hiddenList, customList ->
        val customIds = customList.map { it.id.toString() }
        // Uses the same merge as mergedNow, so the screen shows exactly the list that edits start
        // from.
        val effectiveOn = if (nb) emptyList() else mergeEnabledWithCustomTypes(onList, hiddenList, customIds)
        val nbSafe = nb
        RecordTypesUiState(
            noBaby = nbSafe,
            babyName = b?.nickName,
            enabled = effectiveOn.map { lineOf(it, customList) },
            // disabled 基于合并后的 effectiveOn 计算。
            unused = if (nbSafe) emptyList()
            else unusedRecordTypes(effectiveOn, customIds).map { lineOf(it, customList) }
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RecordTypesUiState())

    fun setTypeEnabled(key: String, on: Boolean) {
        // check throws IllegalStateException when no baby is selected.
        check(!noBaby.value) { "先选一个宝宝" }
        // Starting from the merged list lets the user toggle custom types that are not yet stored
        // in enabled.
        val merged = mergedNow()
        enabled.value = toggleEnabledType(merged, key, on)
        // 自定义项维护 hiddenCustomIds：关闭 → 加入；重新打开 → 移除。
        if (isCustomRecordTypePrefKey(key)) {
            // distinct keeps a key listed only once even if it is turned off twice.
            hiddenCustomIds.value = if (on) hiddenCustomIds.value.filter { it != key } else (hiddenCustomIds.value + key).distinct()
        }
        persist()
    }

    fun moveEnabled(fromKey: String, toKey: String) {
        check(!noBaby.value) { "先选一个宝宝" }
        val merged = mergedNow()
        // Unknown keys return without changing state or writing anything.
        if (fromKey !in merged || toKey !in merged) return
        enabled.value = reorderEnabledTypes(merged, fromKey, toKey)
        persist()
    }

    private fun mergedNow(): List<String> {
        val customIds = customs.value.map { it.id.toString() }
        return mergeEnabledWithCustomTypes(enabled.value, hiddenCustomIds.value, customIds)
    }

    private fun persist() {
        // userId + baby 是异步响应式，必须在入口强制捕获；action 写入只能绑定当时归属用户/宝宝。
        val uid = userId.value
        check(uid != null) { "记录类型偏好必须绑定已登录用户" }
        val bid = baby.value?.id?.toString()
        check(bid != null) { "记录类型偏好必须绑定宝宝" }
        // Custom keys whose types are no longer active are dropped from both written lists, while
        // built-in keys are always kept.
        val liveIds = customs.value.map { it.id.toString() }.toSet()
        val toWrite = enabled.value.filter { key -> isBuiltinRecordTypeKey(key) || key in liveIds }
        // hiddenCustomIds 只保留指向仍存活的自定义。
        val hiddenToWrite = hiddenCustomIds.value.filter { it in liveIds }.distinct()
        viewModelScope.launch {
            // NonCancellable lets a started write finish even if viewModelScope is cancelled when
            // the screen closes.
            withContext(NonCancellable) {
                persistMutex.withLock {
                    // If the user or baby changed between the snapshot and acquiring the lock, the
                    // stale write is skipped rather than stored under the new owner.
                    if (userId.value != uid) return@withLock
                    if (baby.value?.id?.toString() != bid) return@withLock
                    RecordTypePrefs.setOrder(
                        getApplication(), uid, bid, toWrite, hiddenToWrite
                    )
                }
            }
        }
    }
}
