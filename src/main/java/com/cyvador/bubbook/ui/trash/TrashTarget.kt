package com.cyvador.bubbook.ui.trash

import java.util.UUID

/**
 * 回收站操作目标：页 id + 基准更新时间 [baseUpdatedAt]。
 */
data class TrashTarget(val id: UUID, val baseUpdatedAt: Long)
