/*
 * Renders one item row of the pocket list in a reorderable collection, as an organize row whose
 * handle drags at once or as a normal row that needs a long press. Both paths share startDrag and
 * stopDrag, and the dragging id, drag-end time, local list and pending drop states they pass are
 * shared with the list owner. The drag-end time also gates taps.
 */
package com.cyvador.bubbook.ui.pocket

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.cyvador.bubbook.data.pack.PackItemEntity
import java.util.UUID
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * 口袋列表中可拖拽的单行物品：整理模式下用拖拽把手，否则用 [longPressDraggableHandle]。
 */
internal class PackBodyReorderableItem(
    private val row: PackRow,
    private val organizing: Boolean,
    private val panel: PackPanel,
    private val actions: PackActions,
    private val haptic: HapticFeedback,
    private val computed: List<PackRow>,
    private val swipeEpoch: Int,
    private val draggingIdState: MutableState<UUID?>,
    private val dragEndedAtState: MutableLongState,
    private val localState: MutableState<List<PackRow>?>,
    private val pendingState: MutableState<PendingDrop?>,
) : @Composable ReorderableCollectionItemScope.(Boolean) -> Unit {

    @Composable
    override fun invoke(scope: ReorderableCollectionItemScope, dragging: Boolean) {
        // The cast is unchecked, so this class must only be built for PackRow.Item rows. Any other
        // row kind throws ClassCastException here.
        val item = (row as PackRow.Item).item
        if (organizing) {
            val selecting = item.id in panel.selected
            val onToggleSelect = remember(actions, item) { { actions.onSelect(item.id) } }
            val onStartRename = remember(actions, item) { { actions.onRenameItem(item.id) } }
            // Keyed on item so a reused slot showing another item gets a lambda with the new id.
            // The start offset is ignored.
            val onStartDrag = remember(haptic, item) { { _: Offset -> startDrag(haptic, draggingIdState, item.id) } }
            // Keyed on computed so the stop handler gets the row list from the latest composition,
            // not the one from when the row first appeared.
            val onStopDrag = remember(computed, actions) {
                {
                    stopDrag(computed, actions, draggingIdState, dragEndedAtState, localState, pendingState)
                }
            }
            PackOrganizeRow(
                item = item,
                selecting = selecting,
                onToggleSelect = onToggleSelect,
                onStartRename = onStartRename,
                isDragging = dragging,
                dragHandle = with(scope) {
                    // draggableHandle starts a drag on touch, with no long press needed.
                    Modifier.draggableHandle(onDragStarted = onStartDrag, onDragStopped = onStopDrag)
                },
            )
        } else {
            // 长按才进入拖拽排序；点按切换物品，左滑删除。
            val onTap = remember(actions, item) {
                {
                    // 拖拽刚结束的 400ms 内忽略点按。
                    if (SystemClock.uptimeMillis() - dragEndedAtState.longValue > 400L) {
                        // The time is read when the tap happens, not captured by remember. If a
                        // drag ended at uptime 10000, a tap at 10300 gives 300 and is ignored,
                        // while a tap at 10500 gives 500 and toggles.
                        actions.onToggle(item)
                    }
                }
            }
            val onSwipeDelete = remember(actions, item) { { actions.onSwipeDelete(item.id) } }
            val onStartDrag = remember(haptic, item) { { _: Offset -> startDrag(haptic, draggingIdState, item.id) } }
            val onStopDrag = remember(computed, actions) {
                {
                    stopDrag(computed, actions, draggingIdState, dragEndedAtState, localState, pendingState)
                }
            }
            PackItemRow(
                item = item,
                onTap = onTap,
                spreadInto = swipeEpoch,
                onSwipeDelete = onSwipeDelete,
                isDragging = dragging,
                dragHandle = with(scope) {
                    // The start and stop handlers match organize mode, so only the gesture that
                    // begins a drag differs.
                    Modifier.longPressDraggableHandle(onDragStarted = onStartDrag, onDragStopped = onStopDrag)
                },
            )
        }
    }
}
