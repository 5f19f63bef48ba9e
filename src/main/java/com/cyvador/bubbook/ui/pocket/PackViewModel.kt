/*
 * Backs the pack screen by combining the pack, its items and sections, the device-local collapsed
 * set and an in-memory panel state into one PackUi. Actions either update the panel or start a
 * repository write through launchEdit. A write's result reaches the screen only when the observed
 * repository flows emit again. Many actions read uiState.value, so they act on the latest combined
 * snapshot rather than on fresh queries. The clear-undo bar and the move notice are separate flows
 * that reset themselves after a delay.
 */
package com.cyvador.bubbook.ui.pocket

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.datastore.PackCollapseStore
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.pack.PackKinds
import com.cyvador.bubbook.data.pack.PackRepository
import com.cyvador.bubbook.data.pack.groupPackItems
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 出门包页面的全部状态与动作，每个动作即时落库。
 *
 * 娃名单独一条 [babyRepo] 查。
 */
class PackViewModel(application: Application, private val packId: UUID) : AndroidViewModel(application) {

    private val repo = PackRepository(application)
    private val babyRepo = BabyRepository(application)
    private val collapseStore = PackCollapseStore(application)

    /**
     * Screen-only state: open dialogs, selection, organize mode and the draft section. It is never
     * persisted, and uiState trims its selected set before exposing it.
     */
    private val panel = MutableStateFlow(PackPanel())

    /** 清空后留 4 秒的撤销条；null 不显示。 */
    private val clearedIds = MutableStateFlow<List<UUID>?>(null)
    val clearedToast: StateFlow<List<UUID>?> = clearedIds

    /** 移动后的提示——null 不显示。 */
    private val moved = MutableStateFlow<PackMoved?>(null)
    val movedToast: StateFlow<PackMoved?> = moved

    /**
     * Any emission from the five sources recomputes the whole PackUi, including the baby-nickname
     * lookup. PackUi() is served until the first emission, and sharing stops five seconds after
     * the last subscriber leaves.
     */
    val uiState: StateFlow<PackUi> = combine(
        repo.observePack(packId),
        repo.observeItemsOf(packId),
        repo.observeSectionsOf(packId),
        collapseStore.observeCollapsed(),
        panel,
    ) { pack, items, sections, collapsed, panel ->
        val live = pack?.takeUnless { it.deleted }
        // 包在且没删，才摆它自己的东西；否则为空。
        val visibleItems = if (live == null) emptyList() else items
        // 选中集只留还在清单里的物品。
        val selected = panel.selected intersect visibleItems.mapTo(HashSet()) { it.id }
        // For example, if the panel holds {A, B} and the items are now [A, C], the exposed
        // selection is {A}. The panel flow itself still keeps B.
        PackUi(
            pack = live,
            babyName = live?.let { babyRepo.getBabyById(it.babyId)?.nickName },
            items = visibleItems,
            grouped = groupPackItems(if (live == null) emptyList() else sections, visibleItems),
            collapsed = collapsed,
            panel = panel.copy(selected = selected),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PackUi())

    // —— 改出门包名 ——

    fun askRename() { panel.update { it.copy(renaming = true) } }
    fun dismissRename() { panel.update { it.copy(renaming = false) } }

    /**
     * Returns the validation message to show, or null once the write has been launched. The dialog
     * closes only after the rename succeeds. Calling this while no rename is open throws at once
     * in the caller.
     */
    fun submitRename(raw: String): String? {
        check(panel.value.renaming) { "没有要改的名字" }
        val (name, error) = nameOrError(raw)
        if (name == null) return error
        launchEdit {
            repo.rename(packId, name)
            panel.update { it.copy(renaming = false) }
        }
        return null
    }

    // —— 新增物品 ——

    /** 校验名字：成功给出名字，失败给出错误信息。 */
    private fun nameOrError(raw: String, maxLen: Int = PackKinds.MAX_NAME): Pair<String?, String?> = try {
        PackKinds.requireName(raw, maxLen) to null
    } catch (e: IllegalStateException) {
        null to e.message
    }

    /**
     * A null sectionId adds the item without a section.
     */
    fun submitItem(sectionId: UUID?, raw: String): String? {
        val (name, error) = nameOrError(raw, maxLen = PackKinds.MAX_ITEM_NAME)
        if (name == null) return error
        launchEdit { repo.addItem(packId, name, sectionId) }
        return null
    }

    fun toggle(itemId: UUID, checked: Boolean) {
        launchEdit { repo.setChecked(itemId, checked) }
    }

    // —— 清空（带撤销）——

    fun clear() {
        // This uses its own coroutine instead of launchEdit so it can capture the checked ids
        // before clearing and then wait. Undo restores exactly those ids.
        viewModelScope.launch {
            runCatching {
                val checkedIds = uiState.value.items.filter { it.checked }.map { it.id }
                if (checkedIds.isEmpty()) return@runCatching
                repo.clearChecked(packId)
                clearedIds.value = checkedIds
                // 4 秒后自动收起；期间值已换成别的就不动。
                delay(4_000)
                // The list compares by content, so a newer clear that left a different list keeps
                // its bar.
                if (clearedIds.value == checkedIds) clearedIds.value = null
            }.onFailure {
                if (it is IllegalStateException) AppLog.w("Pack", "出门包已变，忽略这次操作", it) else throw it
            }
        }
    }

    /**
     * Items are re-checked one at a time. If one write throws, the remaining ids are not
     * re-checked.
     */
    fun undoClear() {
        val ids = clearedIds.value ?: return
        // 撤销条立刻收起。
        clearedIds.value = null
        launchEdit {
            ids.forEach { id -> repo.setChecked(id, true) }
        }
    }

    // —— 逐条编辑：改名 / 删除 ——
    fun askRenameItem(itemId: UUID) { panel.update { it.copy(renamingItemId = itemId) } }
    fun dismissRenameItem() { panel.update { it.copy(renamingItemId = null) } }

    /**
     * Like submitRename, it throws at once if no item rename is pending, and the dialog closes
     * only after the write succeeds.
     */
    fun submitItemName(raw: String): String? {
        val itemId = checkNotNull(panel.value.renamingItemId) { "没有要改名的东西" }
        val (name, error) = nameOrError(raw, maxLen = PackKinds.MAX_ITEM_NAME)
        if (name == null) return error
        launchEdit {
            repo.renameItem(itemId, name)
            panel.update { it.copy(renamingItemId = null) }
        }
        return null
    }

    fun askDelete(itemId: UUID) { panel.update { it.copy(deletingId = itemId) } }
    fun dismissDelete() { panel.update { it.copy(deletingId = null) } }

    /**
     * This does nothing when no delete is pending. The dialog stays open if the soft delete fails.
     */
    fun confirmDelete() {
        val id = panel.value.deletingId ?: return
        launchEdit {
            repo.softDeleteItem(id)
            panel.update { it.copy(deletingId = null) }
        }
    }

    // —— 本机折叠 ——

    fun toggleCollapse(sectionId: UUID) {
        // 要折起的小标题正挂着草稿，先把草稿收掉。
        if (sectionId !in uiState.value.collapsed) {
            panel.update { if (it.draftSectionId == sectionId) it.copy(draftSectionId = null) else it }
        }
        // The collapsed state is stored per section on this device and flipped, not set. The check
        // above relies on the state read before the flip.
        viewModelScope.launch { collapseStore.toggle(sectionId) }
    }

    /** 小标题若已折叠就展开。 */
    private suspend fun expand(sectionId: UUID?) {
        // A null id means the ungrouped area, which cannot collapse.
        if (sectionId != null && sectionId in uiState.value.collapsed) collapseStore.toggle(sectionId)
    }

    // —— 小标题草稿 ——

    fun openSectionDraft(sectionId: UUID) {
        panel.update { it.copy(draftSectionId = sectionId) }
        // The section is expanded so the draft row is visible.
        viewModelScope.launch { expand(sectionId) }
    }

    /**
     * The draft is cleared only if it still belongs to this section, so a late call from an
     * earlier section does not close a newer draft.
     */
    fun idleSectionDraft(sectionId: UUID) {
        panel.update { if (it.draftSectionId == sectionId) it.copy(draftSectionId = null) else it }
    }

    // —— 给小标题起名 ——
    fun askNewSection() { panel.update { it.copy(naming = PackNaming.New) } }

    /** 新建小标题，起了名同时把选中的东西移进去。 */
    fun askNewSectionAndMove() { panel.update { it.copy(naming = PackNaming.NewAndMove, moving = false) } }

    fun askRenameSection(sectionId: UUID) { panel.update { it.copy(naming = PackNaming.Rename(sectionId)) } }
    fun dismissNaming() { panel.update { it.copy(naming = null) } }

    /**
     * Validates the name, then branches on the naming target. Each branch clears naming only after
     * its write succeeds.
     */
    fun submitSectionName(raw: String): String? {
        val target = checkNotNull(panel.value.naming) { "没有要命名的小标题" }
        val (name, error) = nameOrError(raw)
        if (name == null) return error
        when (target) {
            PackNaming.New -> launchEdit {
                val id = repo.addSection(packId, name)
                // 新标题直接进草稿态。
                panel.update { it.copy(draftSectionId = id, naming = null) }
            }
            // 起名时先记下要移的东西。
            PackNaming.NewAndMove -> {
                val ids = selectedInOrder()
                launchEdit {
                    val id = repo.addSection(packId, name)
                    // The section is created even when nothing was selected, and the moved notice
                    // still shows the new name.
                    if (ids.isNotEmpty()) repo.moveItemsToSection(packId, ids, id)
                    panel.update { it.copy(selected = emptySet(), naming = null) }
                    showMoved(PackMoved(name))
                }
            }
            is PackNaming.Rename -> launchEdit {
                repo.renameSection(target.sectionId, name)
                panel.update { it.copy(naming = null) }
            }
        }
        return null
    }

    // —— 删除小标题 ——
    fun askDeleteSection(sectionId: UUID) { panel.update { it.copy(deletingSectionId = sectionId) } }
    fun dismissDeleteSection() { panel.update { it.copy(deletingSectionId = null) } }

    /**
     * A draft open on the deleted section is dropped along with the dialog.
     */
    fun confirmDeleteSection() {
        val sectionId = panel.value.deletingSectionId ?: return
        launchEdit {
            repo.softDeleteSection(sectionId)
            panel.update {
                it.copy(
                    draftSectionId = if (it.draftSectionId == sectionId) null else it.draftSectionId,
                    deletingSectionId = null,
                )
            }
        }
    }

    // —— 小标题顺序：直接挪动 ——
    fun shiftSection(sectionId: UUID, delta: Int) {
        // Works on the displayed section order. For example, with [A, B, C] and shifting C by -1,
        // index is 2 and target is 1. Removing C gives [A, B], and inserting at 1 gives [A, C, B].
        // An unknown section or an out-of-range target does nothing. The full new order is
        // written.
        val ids = uiState.value.grouped.groups.map { it.section.id }.toMutableList()
        val index = ids.indexOf(sectionId)
        val target = index + delta
        if (index < 0 || target !in ids.indices) return
        ids.add(target, ids.removeAt(index))
        launchEdit { repo.reorderSections(packId, ids) }
    }

    // —— 拖动落点 ——

    /**
     * 把一件东西挪到 [drop]；落点的小标题若折着就先展开。
     * 下标按去掉这件之后的同组数目封顶。
     */
    internal fun dropItem(itemId: UUID, drop: PackDrop) {
        // Siblings are the target group's items as currently displayed. An unknown section yields
        // none, so the index caps to 0.
        val grouped = uiState.value.grouped
        val siblings = when (val s = drop.sectionId) {
            null -> grouped.ungrouped
            else -> grouped.groups.firstOrNull { it.section.id == s }?.items.orEmpty()
        }
        // For example, if the target group shows 3 items including the dragged one and drop.index
        // is 5, toIndex becomes 2, the end of the list.
        val toIndex = drop.index.coerceAtMost(siblings.count { it.id != itemId })
        launchEdit {
            // The target section is expanded before the move so the dropped item ends up visible.
            expand(drop.sectionId)
            repo.moveItem(packId, itemId, drop.sectionId, toIndex)
        }
    }

    // —— 一键整理 → 选择 → 移 / 删除 ——

    fun startOrganize() {
        // Entering organize mode starts from an empty selection and closes any section draft.
        panel.update { it.copy(organizing = true, selected = emptySet(), draftSectionId = null) }
    }

    fun finishOrganize() {
        panel.update { it.copy(organizing = false, selected = emptySet(), moving = false) }
    }

    /**
     * This toggles the panel's raw set. Ids that are no longer shown are trimmed only in uiState.
     */
    fun toggleSelect(itemId: UUID) {
        panel.update {
            it.copy(selected = if (itemId in it.selected) it.selected - itemId else it.selected + itemId)
        }
    }

    fun askDeleteSelected() {
        // This checks the trimmed selection, so stale ids alone cannot open the dialog.
        if (uiState.value.panel.selected.isNotEmpty()) panel.update { it.copy(deletingSelected = true) }
    }

    fun dismissDeleteSelected() { panel.update { it.copy(deletingSelected = false) } }

    /**
     * With an empty selection this only closes the dialog.
     */
    fun confirmDeleteSelected() {
        val ids = selectedInOrder()
        launchEdit {
            if (ids.isNotEmpty()) repo.softDeleteItems(packId, ids)
            panel.update { it.copy(selected = emptySet(), deletingSelected = false) }
        }
    }

    fun openMove() {
        if (uiState.value.panel.selected.isNotEmpty()) panel.update { it.copy(moving = true) }
    }

    fun dismissMove() { panel.update { it.copy(moving = false) }  }

    /**
     * A null sectionId moves the items out of any section and gives the notice a null label.
     */
    fun moveSelectedTo(sectionId: UUID?) {
        val ids = selectedInOrder()
        if (ids.isEmpty()) return
        val groups = uiState.value.grouped.groups
        // 目标小标题已不在：什么也不做。
        if (sectionId != null && groups.none { it.section.id == sectionId }) return
        // first cannot fail here because the check above returned when no group matched.
        val label = sectionId?.let { target -> groups.first { it.section.id == target }.section.name }
        launchEdit {
            repo.moveItemsToSection(packId, ids, sectionId)
            expand(sectionId)
            panel.update { it.copy(selected = emptySet(), moving = false) }
            showMoved(PackMoved(label))
        }
    }

    /**
     * Returns the selected ids in screen order: ungrouped items first, then each group in turn.
     * For example, display [X, Y, Z] with selection {Z, X} gives [X, Z]. Selected ids that are not
     * displayed are dropped.
     */
    private fun selectedInOrder(): List<UUID> {
        val state = uiState.value
        val display = state.grouped.ungrouped + state.grouped.groups.flatMap { it.items }
        return display.map { it.id }.filter { it in state.panel.selected }
    }

    /**
     * The identity check means a newer notice is never cleared early, even one equal to the old
     * one.
     */
    private fun showMoved(notice: PackMoved) {
        moved.value = notice
        // 2.5 秒后自动消失；期间换了新提示就不动新的那条。
        viewModelScope.launch { delay(2_500); if (moved.value === notice) moved.value = null }
    }

    /**
     * 在协程里执行写入：包、小标题或物品已变时记一笔日志并忽略，其余异常照常抛出。
     */
    private fun launchEdit(block: suspend () -> Unit) {
        // Exceptions thrown anywhere in the block, including after suspension, end up here. The
        // three listed types are logged and dropped. Any other exception is rethrown inside the
        // coroutine, so it reaches viewModelScope's handling.
        viewModelScope.launch {
            runCatching { block() }
                .onFailure {
                    when (it) {
                        is IllegalStateException -> AppLog.w("Pack", "出门包已变，忽略这次操作", it)
                        is IllegalArgumentException -> AppLog.w("Pack", "小标题已变，忽略这次排序", it)
                        is NoSuchElementException -> AppLog.w("Pack", "选中的东西已不在，忽略这次操作", it)
                        else -> throw it
                    }
                }
        }
    }
}
