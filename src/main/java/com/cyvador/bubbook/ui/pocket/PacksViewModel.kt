/*
 * Builds the parent-side pack screen state from the current baby and handles edits to that baby's
 * packs. The current baby id from the data store is resolved to a baby, and that baby drives both
 * the pack flow and the item flow. Those two flows are merged with two dialog-target flows into
 * one PacksUi. Edits start repository writes in viewModelScope, and dialog targets are cleared
 * only after each write finishes.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.BabyDataStore
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackKinds
import com.cyvador.bubbook.data.pack.PackRepository
import com.cyvador.bubbook.ui.i18n.UiCopy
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
import java.util.UUID

/**
 * 百宝袋家长页：以 [PackRepository] 为数据源，流式订阅。
 * 新袋名/图标经 [PackKinds] 校验；当前宝宝出现时补预设袋。
 */
class PacksViewModel(application: Application) : AndroidViewModel(application) {

    private val packRepo = PackRepository(application)
    private val babyRepo = BabyRepository(application)

    /** 正在选图标的袋 id（非空即开图标面板）。 */
    private val iconPackId = MutableStateFlow<UUID?>(null)

    /** 正在确认删除的袋 id（非空即开删除确认弹窗）。 */
    private val deletingId = MutableStateFlow<UUID?>(null)

    /**
     * The baby is resolved again only when the stored id actually changes. A null or unknown id
     * falls back to resolveCurrentBaby. Any exception, such as a malformed UUID string, yields
     * null, which empties the pack and item lists.
     */
    private val baby: StateFlow<BabyEntity?> = BabyDataStore.currentBabyIdFlow(application)
        .distinctUntilChanged()
        .map { id ->
            try {
                if (id == null) {
                    babyRepo.resolveCurrentBaby()
                } else {
                    babyRepo.getBabyById(UUID.fromString(id)) ?: babyRepo.resolveCurrentBaby()
                }
            } catch (e: Exception) {
                null
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * flatMapLatest drops the previous baby's subscription, so lists from two babies never mix.
     */
    private val packs: Flow<List<PackEntity>> = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else packRepo.observePacks(b.id)
    }

    /** 当前宝宝的物品流。 */
    private val items: Flow<List<PackItemEntity>> = baby.flatMapLatest { b ->
        if (b == null) flowOf(emptyList()) else packRepo.observeItems(b.id)
    }

    /**
     * Any change in the five sources emits a new PacksUi. totals relies on packsById having an
     * entry for every pack in packList, because getValue throws otherwise.
     */
    val uiState: StateFlow<PacksUi> =
        combine(baby, packs, items, iconPackId, deletingId) { b, packList, itemList, iconId, delId ->
            val byId = PocketLines.packsById(packList, itemList)
            // Copy is read on each emission, so totals follow the current UI language.
            val c = UiCopy.from(getApplication())
            PacksUi(
                babyName = b?.nickName,
                packs = packList,
                subs = packList.associate { it.id to PocketLines.pack(byId.getValue(it.id), c) },
                iconPackId = iconId,
                deletingId = delId,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PacksUi())

    init {
        // 当前宝宝变化时补齐预设袋，预设名按当前界面语言。
        viewModelScope.launch {
            // This collector subscribes for the whole ViewModel lifetime, so baby stays active
            // even when no screen observes uiState.
            baby.collect { b ->
                if (b != null) packRepo.ensurePresets(b.id, presetNames(UiCopy.from(getApplication())))
            }
        }
    }

    /**
     * 新增自定义袋；返回 null=成功，非 null=阻断文案
     * （由 [PackKinds] 校验拦截）。
     */
    fun addPack(raw: String): String? {
        // A name rejection arrives as an IllegalStateException, and its message becomes the
        // returned blocking text.
        val name = try {
            PackKinds.requireName(raw)
        } catch (e: IllegalStateException) {
            return e.message
        }
        // With no baby, the blocking text is returned to the caller instead of being thrown.
        val babyId = baby.value?.id ?: return "还没有宝宝"
        viewModelScope.launch { packRepo.addPack(babyId, name) }
        return null
    }

    /** 打开某袋的图标选择面板。 */
    fun askIcon(packId: UUID) {
        iconPackId.value = packId
    }

    /** 关闭图标面板（不改动图标）。 */
    fun dismissIcon() {
        iconPackId.value = null
    }

    /** 选定图标：[icon] 经 [PackKinds] 校验，写入后关闭面板。 */
    fun pickIcon(icon: String?) {
        // Does nothing when no icon panel is open. Validation runs before the write, so a rejected
        // icon never reaches the repository.
        val packId = iconPackId.value ?: return
        PackKinds.requireIcon(icon)
        viewModelScope.launch {
            packRepo.setIcon(packId, icon)
            // The panel closes only after setIcon returns; if the write throws, the panel stays
            // open.
            iconPackId.value = null
        }
    }

    /** 呼出某袋的删除确认。 */
    fun askDelete(packId: UUID) {
        deletingId.value = packId
    }

    /** 取消删除。 */
    fun dismissDelete() {
        deletingId.value = null
    }

    /** 确认删除：软删该袋后关闭确认弹窗。 */
    fun confirmDelete() {
        // Does nothing when no delete dialog is open.
        val packId = deletingId.value ?: return
        viewModelScope.launch {
            packRepo.softDeletePack(packId)
            // The dialog is cleared only after the soft delete completes.
            deletingId.value = null
        }
    }
}
