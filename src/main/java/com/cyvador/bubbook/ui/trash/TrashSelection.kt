/*
 * Holds the trash screen's multi-select state as an immutable value, and every operation returns a
 * new instance. toggle and allOrNone require start first, because they check active. keepOnly
 * trims the selection to the caller's current id list, and Saver rebuilds the state after
 * recreation.
 */
package com.cyvador.bubbook.ui.trash

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * 回收站多选态（纯值）。
 *   - [start] 进多选并勾选触发项（可空进）；[toggle] 加/减单个；[keepOnly] 按调用方给的当前 id 列表裁剪。
 */
data class TrashSelection(
    val active: Boolean = false,
    val ids: Set<String> = emptySet(),
) {
    /** 开启多选并勾选 [id]（不传 = 空进）。 */
    fun start(id: String? = null): TrashSelection =
        TrashSelection(active = true, ids = setOfNotNull(id))

    /** 切换 [id] 的勾选；非多选态抛 IllegalStateException。 */
    fun toggle(id: String): TrashSelection {
        check(active) { "没在多选时不能勾" }
        return copy(ids = if (id in ids) ids - id else ids + id)
    }

    /**
     * An empty list never counts as all picked, so allOrNone on an empty list still yields an
     * empty set. With all=[a,b] and ids={a,b,c}, the result is true.
     */
    fun allPicked(all: List<String>): Boolean = all.isNotEmpty() && ids.containsAll(all)

    /** 全选/全不选切换（[all] = 当前全部 id）；全已选则清空，否则全选；非多选态抛 IllegalStateException。 */
    fun allOrNone(all: List<String>): TrashSelection {
        check(active) { "没在多选时不能全选" }
        return copy(ids = if (allPicked(all)) emptySet() else all.toSet())
    }

    /** 只保留仍在 [present] 里的 id；非多选态原样返回；[present] 为空则退出多选。 */
    fun keepOnly(present: List<String>): TrashSelection = when {
        !active -> this
        // An empty list resets the state to the inactive default rather than staying active with
        // nothing checked.
        present.isEmpty() -> TrashSelection()
        else -> copy(ids = ids.intersect(present.toSet()))
    }

    /**
     * The first saved element is active as the text "true" or "false", and toBooleanStrict accepts
     * only those two.
     */
    companion object {
        /** 存为列表：首项为 active，其余为 ids。 */
        val Saver: Saver<TrashSelection, Any> = listSaver(
            save = { s -> listOf(s.active.toString()) + s.ids },
            restore = { list -> TrashSelection(active = list.first().toBooleanStrict(), ids = list.drop(1).toSet()) },
        )
    }
}
