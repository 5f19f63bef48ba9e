package com.cyvador.bubbook.ui.pocket

import com.cyvador.bubbook.data.pack.PackItemEntity
import java.util.UUID

/**
 * 背包界面可触发的动作回调集，各回调默认均为空实现。
 */
class PackActions(
    val onBack: () -> Unit = {},
    val onOrganize: () -> Unit = {},
    val onFinishOrganize: () -> Unit = {},
    val onRename: () -> Unit = {},
    val onToggle: (PackItemEntity) -> Unit = {},
    val onSwipeDelete: (UUID) -> Unit = {},
    val onSubmitItem: (UUID?, String) -> String? = { _, _ -> null },
    val onClear: () -> Unit = {},
    val onNewSection: () -> Unit = {},
    val onToggleCollapse: (UUID) -> Unit = {},
    val onSectionDraft: (UUID) -> Unit = {},
    val onIdleDraft: (UUID) -> Unit = {},
    val onRenameSection: (UUID) -> Unit = {},
    val onDeleteSection: (UUID) -> Unit = {},
    val onShiftSection: (UUID, Int) -> Unit = { _, _ -> },
    val onSelect: (UUID) -> Unit = {},
    val onRenameItem: (UUID) -> Unit = {},
    val onDeleteSelected: () -> Unit = {},
    val onMoveSelected: () -> Unit = {},
    val onDropItem: (UUID, PackDrop) -> Unit = { _, _ -> },
)
