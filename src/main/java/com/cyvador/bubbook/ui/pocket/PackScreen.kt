/*
 * Renders one pack's checklist page. PackScreen gets a PackViewModel tied to the pack id and
 * collects its UI state and two toast flows. It wraps the VM's handlers in a PackActions that it
 * hands to PackBody, which draws the top bar, the rows and the foot bar. Dialogs and the move
 * sheet live in PackScreen and open purely from flags in ui.panel, so the VM owns every open and
 * close. A drag reorder is first previewed in a local row list; on release the drop goes to the
 * VM, and the preview stays until the VM's rows match it or 1.5 s pass.
 */
package com.cyvador.bubbook.ui.pocket

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackKinds
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.AppOverlayToast
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import kotlinx.coroutines.delay
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState
import java.util.UUID

/**
 * 出门包页。
 *
 * ViewModel 需要 `packId`，这里显式建一个工厂，直接塞给 [viewModel]。
 *
 * 整页共用一个 [PageBar]：整理模式下（[PackPanel.organizing]）右动作从「整理」变「完成」，
 * 脚栏从清单/新增分组切到批量模式（删除所选/移动所选）。
 */
@Composable
fun PackScreen(
    navController: NavHostController,
    packId: String,
) {
    // UUID.fromString throws IllegalArgumentException on a malformed string, so the route argument
    // must be a valid UUID. The factory only runs when the ViewModelStore has no PackViewModel
    // yet, so later recompositions reuse the same instance.
    val vm: PackViewModel = viewModel(
        factory = packViewModelFactory(UUID.fromString(packId)),
    )
    val ui by vm.uiState.collectAsStateWithLifecycle()
    // Both toast flows are collected separately from uiState, and a null value means that toast is
    // not shown.
    val clearedToast by vm.clearedToast.collectAsStateWithLifecycle()
    val movedToast by vm.movedToast.collectAsStateWithLifecycle()
    val pack = ui.pack
    val panel = ui.panel
    val organizing = panel.organizing

    // Keyed on vm, so one PackActions object survives recompositions and children do not get a
    // fresh instance each frame. onToggle sends the negation of the item's current checked flag,
    // so tapping a checked item sends false.
    val actions = remember(vm) {
        PackActions(
            onBack = { navController.popBackStack() },
            onOrganize = vm::startOrganize,
            onFinishOrganize = vm::finishOrganize,
            onRename = vm::askRename,
            onToggle = { item -> vm.toggle(item.id, !item.checked) },
            onSwipeDelete = vm::askDelete,
            onSubmitItem = vm::submitItem,
            onClear = vm::clear,
            onNewSection = vm::askNewSection,
            onToggleCollapse = vm::toggleCollapse,
            onSectionDraft = vm::openSectionDraft,
            onIdleDraft = vm::idleSectionDraft,
            onRenameSection = vm::askRenameSection,
            onDeleteSection = vm::askDeleteSection,
            onShiftSection = vm::shiftSection,
            onSelect = vm::toggleSelect,
            onRenameItem = vm::askRenameItem,
            onDeleteSelected = vm::askDeleteSelected,
            onMoveSelected = vm::openMove,
            onDropItem = vm::dropItem,
        )
    }

    // 整理模式下返回键 = 完成整理，留在本页。
    BackHandler(enabled = organizing) { vm.finishOrganize() }

    // The Box stacks the overlay toast above the page body.
    Box(modifier = Modifier.fillMaxSize()) {
        PackBody(ui = ui, actions = actions)

        // 清掉打钩条目后的 toast（带「撤销」）优先于移动反馈。
        AppOverlayToast(
            message = clearedToast?.let { stringResource(R.string.pack_cleared_toast) }
                ?: movedToast?.let { moved ->
                    moved.sectionName?.let { stringResource(R.string.pack_moved_toast, it) }
                        ?: stringResource(R.string.pack_moved_loose_toast)
                },
            actionLabel = clearedToast?.let { stringResource(R.string.home_deleted_undo) },
            onAction = vm::undoClear,
            actionTag = "action_pack_undo_clear",
        )
    }

    // 移动所选：目标分组单选面板。
    PackMoveSheet(
        visible = panel.moving && organizing,
        groups = ui.grouped.groups,
        onPick = vm::moveSelectedTo,
        onNew = vm::askNewSectionAndMove,
        onDismiss = vm::dismissMove,
    )

    // 改包名。
    if (panel.renaming && pack != null) {
        // Shown only once the pack has loaded. The name is capped at 15 by maxLength, measured
        // with PackKinds::nameLength rather than String.length, and the value is submitted via
        // submitRename.
        NumberInputDialog(
            title = stringResource(R.string.pack_rename),
            hint = stringResource(R.string.pack_name_hint, PackKinds.MAX_NAME),
            confirmText = stringResource(R.string.action_save),
            onDismiss = vm::dismissRename,
            onConfirm = vm::submitRename,
            initial = pack.name,
            keyboardType = KeyboardType.Text,
            max = PackKinds.MAX_NAME,
            parse = PackKinds::nameLength,
        )
    }

    // 分组命名（新增分组 / 分组改名）。
    val namingSection =
        ((panel.naming as? PackNaming.Rename)?.sectionId
            ?.let { id -> ui.grouped.groups.firstOrNull { it.section.id == id }?.section })
    // For a new section namingSection is null, so the field starts empty. It also starts empty for
    // a rename whose section id no longer matches any group.
    if (panel.naming != null && pack != null) {
        // isRename picks both the title and the confirm label; submitSectionName handles both
        // cases.
        val isRename = panel.naming is PackNaming.Rename
        NumberInputDialog(
            title = stringResource(
                if (isRename) R.string.pack_section_rename else R.string.pack_section_new_title,
            ),
            hint = stringResource(R.string.pack_name_hint, PackKinds.MAX_NAME),
            confirmText = stringResource(if (isRename) R.string.action_save else R.string.packs_add),
            onDismiss = vm::dismissNaming,
            onConfirm = vm::submitSectionName,
            initial = namingSection?.name.orEmpty(),
            keyboardType = KeyboardType.Text,
            max = PackKinds.MAX_NAME,
            parse = PackKinds::nameLength,
        )
    }

    // 条目改名。
    val renamingItemId = panel.renamingItemId
    // The dialog appears only while renamingItemId still matches an entry in ui.items.
    val namingItem = renamingItemId?.let { id -> ui.items.firstOrNull { it.id == id } }
    if (namingItem != null) {
        // Item names get a 30 cap through maxLength and are measured with the same nameLength
        // function.
        NumberInputDialog(
            title = stringResource(R.string.pack_item_rename),
            hint = stringResource(R.string.pack_name_hint, PackKinds.MAX_ITEM_NAME),
            confirmText = stringResource(R.string.action_save),
            onDismiss = vm::dismissRenameItem,
            onConfirm = vm::submitItemName,
            initial = namingItem.name,
            keyboardType = KeyboardType.Text,
            max = PackKinds.MAX_ITEM_NAME,
            parse = PackKinds::nameLength,
        )
    }

    // 删条目确认；条目已找不到时标题里的名字留空。
    val deletingId = panel.deletingId
    if (deletingId != null) {
        val deletingItem = ui.items.firstOrNull { it.id == deletingId }
        // Unlike section deletion, this dialog opens even if the item is gone. confirmDelete takes
        // no argument, so the target comes from the VM's own state.
        AppConfirmDialog(
            title = stringResource(R.string.pack_delete_title, deletingItem?.name.orEmpty()),
            message = stringResource(R.string.pack_delete_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = vm::confirmDelete,
            onDismiss = vm::dismissDelete,
        )
    }

    // 删分组确认。
    val deletingSectionId = panel.deletingSectionId
    val deletingSection = deletingSectionId?.let { id ->
        ui.grouped.groups.firstOrNull { it.section.id == id }?.section
    }
    // Shown only while the section is still found in ui.grouped.groups.
    if (deletingSection != null) {
        AppConfirmDialog(
            title = stringResource(R.string.pack_section_delete_title, deletingSection.name),
            message = stringResource(R.string.pack_section_delete_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = vm::confirmDeleteSection,
            onDismiss = vm::dismissDeleteSection,
        )
    }

    // 删除所选确认（有选中项才弹）。
    if (panel.deletingSelected && panel.selected.isNotEmpty()) {
        // The title count is panel.selected.size, the same number the foot bar shows.
        AppConfirmDialog(
            title = stringResource(R.string.pack_delete_selected_title, panel.selected.size),
            message = stringResource(R.string.pack_delete_selected_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = vm::confirmDeleteSelected,
            onDismiss = vm::dismissDeleteSelected,
        )
    }
}

/** 拖动结束后这段时间内不响应行点击。 */
private const val DRAG_CLICK_GUARD_MS = 400L

/**
 * Builds the factory that viewModel() uses to construct PackViewModel with both the Application
 * and the parsed pack id.
 */
private fun packViewModelFactory(packId: UUID): ViewModelProvider.Factory = viewModelFactory {
    initializer {
        // Read from the CreationExtras passed to the initializer. If they lack APPLICATION_KEY,
        // error throws IllegalStateException.
        val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
            ?: error("出门包页缺少 Application")
        PackViewModel(application, packId)
    }
}

/**
 * 页体：只收 [PackUi] 与 [PackActions]，确认弹窗住 [PackScreen]。
 */
@Composable
fun PackBody(
    ui: PackUi,
    actions: PackActions,
    modifier: Modifier = Modifier,
) {
    val palette = LocalAppPalette.current
    val pack = ui.pack
    val panel = ui.panel
    val organizing = panel.organizing
    // The testTag lets UI tests locate the page root.
    Column(modifier = modifier.fillMaxSize().background(palette.bg).testTag("screen_pack")) {
        // With no pack the title falls back to the missing text and no icon or action is shown.
        PageBar(
            title = pack?.name ?: stringResource(R.string.pack_missing),
            nav = PageNav.Back,
            onNav = actions.onBack,
            navTestTag = "action_pack_back",
            subtitle = ui.babyName?.let { stringResource(R.string.pack_sub, it) },
            leading = pack?.icon?.let { icon ->
                @Composable {
                    PackMark(
                        icon = icon,
                        size = 32.dp,
                    )
                }
            },
            action =
                when {
                    pack == null -> null
                    // In organizing mode the same bar slot switches from the organize action to a
                    // done action that calls onFinishOrganize.
                    organizing -> PageBarAction(
                        stringResource(R.string.copy_done),
                        actions.onFinishOrganize,
                        true,
                        "action_pack_organize_done",
                    )
                    else -> PageBarAction(
                        stringResource(R.string.pack_organize),
                        actions.onOrganize,
                        true,
                        "action_pack_organize",
                    )
                },
        )

        // 没有包：正文只给一句兜底话，不画列表与脚栏。
        if (pack == null) {
            Text(
                text = stringResource(R.string.pack_missing),
                modifier = Modifier.padding(horizontal = 22.dp),
                color = palette.ink2,
            )
            // Leaves the Column lambda early, so none of the remembered drag state, effects, list
            // or foot bar below are composed. Any state they held is dropped until a pack appears
            // again.
            return@Column
        }

        if (organizing) {
            // The rename strip exists only in organizing mode; outside it, the pack cannot be
            // renamed from this body.
            PackOrganizeStrip(onRename = actions.onRename)
        }

        // 整理模式强制铺开，忽略折叠态。
        val coreRows = remember(ui.grouped, ui.collapsed, organizing) {
            // Because organizing is a key, switching modes rebuilds the rows. Example: with
            // collapsed = {A}, organizing passes an empty set, so A's items are listed; after
            // finishing, A folds again.
            packCoreRows(ui.grouped, if (organizing) emptySet() else ui.collapsed)
        }
        // 拖动中的本地行顺序；落点经 VM 回显后撤掉。
        var local by remember { mutableStateOf<List<PackRow>?>(null) }
        // 已交给 VM、还在等回显的落点。
        var pending by remember { mutableStateOf<PendingDrop?>(null) }
        // The id of the item being dragged, or null. stopDrag exits on null, so a stop without a
        // matching start does nothing.
        var draggingId by remember { mutableStateOf<UUID?>(null) }
        // Uptime in ms of the last drag release. Example: a release at 10_000 blocks a tap at
        // 10_250 (250 < 400) but allows one at 10_450.
        var lastDragEnd by remember { mutableLongStateOf(0L) }
        // Held here rather than in the row, so the typed draft survives the draft row leaving
        // LazyColumn composition.
        var draftText by remember { mutableStateOf("") }

        // VM 的行已反映落点：撤掉本地预览。
        LaunchedEffect(coreRows, pending) {
            // The effect re-runs on every new coreRows or pending. The preview is dropped once the
            // item's drop position in the VM's rows equals the target that was sent.
            val drop = pending ?: return@LaunchedEffect
            if (packDropOf(coreRows, drop.itemId) == drop.target) {
                local = null
                pending = null
            }
        }
        // 兜底：1.5 s 后不论回显与否都撤掉本地预览。
        LaunchedEffect(pending) {
            if (pending == null) return@LaunchedEffect
            // Because the effect is keyed on pending, a new drop cancels the running timer and
            // restarts the 1.5 s wait.
            delay(1500L)
            local = null
            pending = null
        }

        // The local preview wins over VM rows while a drag or its echo is in flight.
        var rows = local ?: coreRows
        // The draft row is added after the preview choice and never while organizing, so it is not
        // part of the list that movePackRow reorders.
        if (!organizing) rows = packRowsWithDraft(rows, panel.draftSectionId)
        val lazyState = rememberLazyListState()
        val collapseEpoch = rememberSwipeCollapseEpoch(lazyState)
        val haptic = LocalHapticFeedback.current
        // Called on each swap during a drag. The first swap starts from coreRows, later ones from
        // the current preview.
        val reorderState = rememberReorderableLazyListState(lazyState) { from, to ->
            local = movePackRow(local ?: coreRows, from.key, to.key)
        }

        fun startDrag(id: UUID) {
            draggingId = id
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }

        // 松手：落点没变就撤预览，变了先记下待回显的落点再交给 VM。
        fun stopDrag() {
            val id = draggingId ?: return
            draggingId = null
            lastDragEnd = SystemClock.uptimeMillis()
            // A drag with no swap leaves local null, so nothing is sent to the VM.
            val moved = local ?: return
            // The dragged id must be in the preview rows; otherwise error throws.
            val drop = packDropOf(moved, id) ?: error("拖动的那件不在列表里")
            // If the rows were moved and then moved back, the drop matches the current position,
            // so the preview is discarded without a VM call.
            if (drop == packDropOf(coreRows, id)) {
                local = null
                return
            }
            // pending is set before calling onDropItem, so the echo effect can match the VM's next
            // rows against this drop.
            pending = PendingDrop(id, drop)
            actions.onDropItem(id, drop)
        }

        // Any nonzero bottom IME inset counts as the keyboard being open.
        val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // This is -1 when no draft row is present, and the scroll effect then returns at once.
        val draftIndex = rows.indexOfFirst { it is PackRow.Draft }
        // 键盘打开或有草稿分组时，把草稿行滚进视口。
        LaunchedEffect(rows.getOrNull(draftIndex)?.key, rows.size, imeOpen) {
            if (draftIndex < 0) return@LaunchedEffect
            if (!imeOpen && panel.draftSectionId == null) return@LaunchedEffect
            val layoutInfo = lazyState.layoutInfo
            val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == draftIndex }
            // If the draft row lies fully inside the viewport, nothing scrolls.
            if (info != null && info.offset >= 0 && info.offset + info.size <= layoutInfo.viewportEndOffset) {
                return@LaunchedEffect
            }
            // Scrolls so the draft sits about two rows below the top. Example: draftIndex 7
            // scrolls to 5, and draftIndex 1 clamps to 0.
            lazyState.animateScrollToItem((draftIndex - 2).coerceAtLeast(0))
        }
        val groups = ui.grouped.groups

        // weight(1f) gives the list the height left between the bar and the foot bar. The IME
        // padding keeps rows above the keyboard.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().windowInsetsPadding(WindowInsets.ime),
            state = lazyState,
        ) {
            // Stable row keys let the reorder state follow items across moves, and the class name
            // as contentType lets rows of one kind reuse compositions.
            items(rows, key = { it.key }, contentType = { it::class.simpleName }) { row ->
                ReorderableItem(reorderState, key = row.key) { isDragging ->
                    PackRowContent(
                        row = row,
                        organizing = organizing,
                        panel = panel,
                        groups = groups,
                        actions = actions,
                        collapseEpoch = collapseEpoch,
                        isDragging = isDragging,
                        draftText = draftText,
                        onDraftTextChange = { draftText = it },
                        clicksBlocked = { SystemClock.uptimeMillis() - lastDragEnd < DRAG_CLICK_GUARD_MS },
                        dragHandle = { id ->
                            Modifier.longPressDraggableHandle(
                                onDragStarted = { startDrag(id) },
                                onDragStopped = { stopDrag() },
                            )
                        },
                    )
                }
            }
        }

        // Outside organizing mode, the foot bar is left out entirely while the keyboard is open,
        // and clearing is enabled only when some item is checked.
        if (organizing) {
            // 批量模式：删除所选（危险色）+ 移动所选，都带计数，没选中时不可点。
            val count = panel.selected.size
            // Both bulk actions are disabled at a count of zero; delete opens a confirmation and
            // move opens the section sheet.
            PaperFootBar(
                content = {
                    TextAction(
                        text = stringResource(R.string.pack_delete_selected, count),
                        onClick = actions.onDeleteSelected,
                        enabled = count > 0,
                        testTag = "action_pack_delete_selected",
                        tone = TextTone.Danger,
                    )
                },
                trailing = {
                    SketchPrimaryButton(
                        text = stringResource(R.string.pack_move_selected, count),
                        onClick = actions.onMoveSelected,
                        enabled = count > 0,
                        testTag = "action_pack_move_selected",
                    )
                },
            )
        } else if (!imeOpen) {
            // 默认模式：键盘收起时才显示清单与新增分组。
            PaperFootBar(
                content = {
                    TextAction(
                        text = stringResource(R.string.pack_clear),
                        onClick = actions.onClear,
                        enabled = ui.items.any { it.checked },
                        testTag = "action_pack_clear",
                    )
                },
                trailing = {
                    TextAction(
                        text = stringResource(R.string.pack_section_new),
                        onClick = actions.onNewSection,
                        testTag = "action_pack_section_new",
                        tone = TextTone.Go,
                        icon = LucideIcons.Plus,
                    )
                },
            )
        }
    }
}
