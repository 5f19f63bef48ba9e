/*
 * Shows the current baby's trashed records and lets the user restore them or delete them
 * permanently, one at a time or as a batch. TrashScreen holds the state: it resolves the baby
 * once, calls model.open, and turns each trashed trace into a TrashRowUi with its display text. It
 * then hands those rows to the stateless TrashBody along with callbacks. Restores go to the model
 * at once. Permanent purges and clear-all only set `ask`, and the model is called only after the
 * confirmation dialog is accepted. Selection mode is driven entirely by a saveable TrashSelection
 * that TrashBody receives and replaces through onSelectionChange.
 */
package com.cyvador.bubbook.ui.trash

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.babies.BabyRepository
import com.cyvador.bubbook.data.traces.RecordDataCodec
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.sketch.EmptyNote
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.SketchCheck
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.illustrationFor
import com.cyvador.bubbook.ui.components.sketch.recordMarkFor
import com.cyvador.bubbook.ui.home.savedTraceEntry
import com.cyvador.bubbook.ui.i18n.UiCopy
import androidx.compose.ui.graphics.Color
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.time.ZoneId
import java.util.UUID

/** 行展示模型 → 恢复/清除所需的目标（id + 写入时间）。 */
private fun List<TrashRowUi>.targets(): List<TrashTarget> =
    map { TrashTarget(UUID.fromString(it.id), it.updatedAt) }

/**
 * Owns the screen's state (baby name, selection and pending confirmation), reads the view model's
 * ui flow, and maps trashed traces into rows on every recomposition.
 */
@Composable
fun TrashScreen(
    navController: NavHostController,
    model: TrashViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Keyed on context, so a new repository is built only when the context instance changes.
    val repository = remember(context) { BabyRepository(context) }
    // Starts empty, so TrashBody hides the subtitle until the effect below has resolved the baby.
    var babyName by remember { mutableStateOf("") }

    // The Unit key runs this once while the screen stays in composition. If no current baby
    // exists, checkNotNull throws IllegalStateException and model.open is never reached.
    LaunchedEffect(Unit) {
        // 顶栏副标题显示宝宝名——这里只解析一次当前宝宝。
        val baby = checkNotNull(repository.resolveCurrentBaby()) { "当前没有宝宝" }
        babyName = baby.nickName
        model.open(baby.id)
    }

    // 选择模式的状态——可保存，系统回收或横竖屏后不丢选择。
    var selection by rememberSaveable(stateSaver = TrashSelection.Saver) {
        mutableStateOf(TrashSelection())
    }
    // 破坏性操作的二次确认对话框（永久清除单条/批量、清空）——恢复不走这里（直接执行）。
    var ask by remember { mutableStateOf<TrashAsk?>(null) }

    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val ui by model.ui.collectAsStateWithLifecycle()
    val copy = UiCopy.from(context)
    val zone = ZoneId.systemDefault()
    // Read on each recomposition, so the retention text only changes when something else triggers
    // a recomposition.
    val now = System.currentTimeMillis()
    // 回收站记录到行展示模型的映射（标题与时间文案都在这里完成）——列表与选择两种模式复用同一份 rows。
    val rows = ui.traces.map { row ->
        val entry = savedTraceEntry(row, RecordDataCodec.decode(row.type, row.recordData), copy)
        // Every row from the model must carry a trashedAt stamp; a null one throws here and stops
        // the whole mapping.
        val deletedAt = checkNotNull(row.trashedAt) { "记录不在回收站" }
        TrashRowUi(
            id = row.id.toString(),
            updatedAt = row.updatedAt,
            typeKey = row.type,
            title = entry.title,
            desc = entry.desc,
            detail = entry.detail,
            iconKey = entry.iconKey,
            colorHex = entry.colorHex,
            occurredText = formatTrashStamp(entry.timeMillis, copy, zone),
            deletedAtText = copy(R.string.trash_deleted_line, formatTrashStamp(deletedAt, copy, zone)),
            retentionText = trashRetentionText(deletedAt, now, copy),
        )
    }

    // Restore calls the model directly and then drops selection mode. Purge and clear only record
    // a TrashAsk, so nothing destructive happens until the dialog below is confirmed.
    TrashBody(
        babyName = babyName,
        ready = ui.ready,
        rows = rows,
        errorMessage = ui.errorMessage,
        busy = ui.busy,
        selection = selection,
        onSelectionChange = { selection = it },
        onBack = { navController.popBackStack() },
        onRestore = { batch ->
            model.restore(batch.targets())
            selection = TrashSelection() // 恢复后退出选择态
        },
        onAskPurge = { ask = TrashAsk.Purge(it) },
        onAskClear = { ask = TrashAsk.Clear(rows) },
    )

    // Purge picks the singular title for exactly one row; for three rows it uses the plural title
    // with 3 filled in. Clear keeps the rows list it was given when tapped, so rows that arrive
    // while the dialog is open are not purged. Only the purge confirmation resets selection,
    // because clear is only offered outside selection mode. Both confirmations set ask to null
    // first, which closes the dialog even if the purge call fails.
    when (val asked = ask) {
        is TrashAsk.Purge -> AppConfirmDialog(
            title = if (asked.rows.size == 1) stringResource(R.string.trash_purge_title)
            else stringResource(R.string.trash_purge_many_title, asked.rows.size),
            message = stringResource(R.string.trash_purge_body),
            confirmText = stringResource(R.string.trash_purge_confirm),
            confirmIsDanger = true,
            onConfirm = {
                ask = null
                selection = TrashSelection()
                model.purge(asked.rows.targets())
            },
            onDismiss = { ask = null },
        )

        is TrashAsk.Clear -> AppConfirmDialog(
            title = stringResource(R.string.trash_clear_title),
            message = stringResource(R.string.trash_clear_body, asked.rows.size),
            confirmText = stringResource(R.string.trash_clear_confirm),
            confirmIsDanger = true,
            onConfirm = {
                ask = null
                model.purge(asked.rows.targets())
            },
            onDismiss = { ask = null },
        )

        // With no pending question, no dialog is shown.
        null -> Unit
    }
}

/**
 * Stateless renderer: all state comes from parameters, and every change goes back through the
 * callbacks, so the same inputs always draw the same screen.
 */
@Composable
fun TrashBody(
    babyName: String,
    ready: Boolean,
    rows: List<TrashRowUi>,
    errorMessage: String?,
    busy: Boolean,
    selection: TrashSelection,
    onSelectionChange: (TrashSelection) -> Unit,
    onBack: () -> Unit,
    onRestore: (List<TrashRowUi>) -> Unit,
    onAskPurge: (List<TrashRowUi>) -> Unit,
    onAskClear: () -> Unit,
) {
    // 选中集在行消失后自修剪
    val displayed = if (ready) selection.keepOnly(rows.map { it.id }) else selection
    // Pruning waits until ready, so a selection restored from saved state is not emptied against a
    // list that has not loaded yet. The pruned copy is used only for display; the stored selection
    // is replaced only on the next onSelectionChange.
    val selecting = displayed.active
    // Keeps the order of rows rather than the order of picks, and ids with no matching row drop
    // out.
    val selectedRows = rows.filter { it.id in displayed.ids }
    val palette = LocalAppPalette.current
    val listState = rememberLazyListState()
    val swipeEpoch = rememberSwipeCollapseEpoch(listState)

    // In selection mode, system back leaves the mode instead of popping the screen. When the
    // handler is disabled, back navigates normally.
    BackHandler(enabled = selecting) {
        onSelectionChange(TrashSelection())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .navigationBarsPadding()
            .testTag("screen_trash"),
    ) {
        if (selecting) {
            // The title counts selectedRows, so ids without a row are never counted. The right
            // action says "none" when every row is picked and "all" otherwise, and allOrNone flips
            // between those two states.
            PageBar(
                title = stringResource(R.string.trash_selected_count, selectedRows.size),
                nav = PageNav.Close,
                onNav = { onSelectionChange(TrashSelection()) },
                navTestTag = "action_trash_select_close",
                action = PageBarAction(
                    text = if (displayed.allPicked(rows.map { it.id })) {
                        stringResource(R.string.trash_select_none)
                    } else {
                        stringResource(R.string.trash_select_all)
                    },
                    onClick = { onSelectionChange(displayed.allOrNone(rows.map { it.id })) },
                    enabled = !busy,
                    testTag = "action_trash_select_all",
                ),
            )
        } else {
            // The subtitle appears only for a non-blank name. The select and clear actions exist
            // only once loaded with at least one row, and are disabled while busy.
            PageBar(
                title = stringResource(R.string.trash_title),
                nav = PageNav.Back,
                onNav = onBack,
                navTestTag = "action_back",
                subtitle = babyName.takeIf { it.isNotBlank() }?.let { stringResource(R.string.trash_subtitle, it) },
                secondaryAction = if (ready && rows.isNotEmpty()) {
                    // start() enters selection mode without picking any rows.
                    PageBarAction(
                        text = stringResource(R.string.trash_select),
                        onClick = { onSelectionChange(TrashSelection().start()) },
                        enabled = !busy,
                        testTag = "action_trash_select",
                    )
                } else null,
                action = if (ready && rows.isNotEmpty()) {
                    PageBarAction(
                        text = stringResource(R.string.trash_clear),
                        onClick = onAskClear,
                        enabled = !busy,
                        testTag = "action_trash_clear",
                    )
                } else null,
            )
        }

        // The hint only shows in normal mode with rows present.
        if (ready && rows.isNotEmpty() && !selecting) {
            // 灰字提示
            Text(
                text = stringResource(R.string.trash_hint),
                color = palette.ink2,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }

        // The error line shows in both modes whenever the message has non-blank text.
        if (!errorMessage.isNullOrBlank()) {
            Text(
                text = errorMessage,
                color = palette.danger,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp).testTag("trash_error"),
            )
        }

        when {
            // Before the first load, nothing is drawn under the bars, so the empty note does not
            // flash briefly.
            !ready -> Unit

            // Weight 1 makes the empty note take all the space left under the bars.
            rows.isEmpty() -> EmptyNote(
                kind = IllustrationKind.Box,
                text = stringResource(R.string.trash_empty),
                modifier = Modifier.weight(1f),
                size = 48.dp,
            )

            else -> {
                // Weight 1 gives the list the remaining height, which keeps the foot bar pinned
                // below it in selection mode.
                LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                    item { Spacer(Modifier.height(8.dp)) }
                    // Keying by id keeps each row's composable state, such as an open swipe, with
                    // its record when other rows are removed.
                    items(rows, key = { it.id }) { row ->
                        if (selecting) {
                            // 选择模式：复选框行点整行切换，不带滑动操作
                            val checked = row.id in displayed.ids
                            TrashPickRow(
                                row = row,
                                checked = checked,
                                onToggle = { onSelectionChange(displayed.toggle(row.id)) },
                            )
                        } else {
                            // Single-row actions wrap the row in a one-element list, reusing the
                            // batch callbacks. A left swipe replaces the selection with just this
                            // row through selectOnly.
                            TrashRow(
                                row = row,
                                onRestore = { onRestore(listOf(it)) },
                                onPurge = { onAskPurge(listOf(it)) },
                                onSwipe = { swiped -> onSelectionChange(TrashSelection().start(swiped.id)) },
                                swipeCollapseEpoch = swipeEpoch,
                            )
                        }
                    }
                }

                // The purge button stays in place but is disabled when nothing is selected or work
                // is busy. The restore button is left out entirely when the selection is empty.
                if (selecting) {
                    PaperFootBar(
                        content = {
                            // 永久清除选中行（经二次确认）
                            TextButton(
                                onClick = { onAskPurge(selectedRows) },
                                enabled = !busy && selectedRows.isNotEmpty(),
                                modifier = Modifier.testTag("action_trash_purge_selected"),
                            ) {
                                // The colour tracks whether anything is selected, matching the
                                // button's enabled state.
                                Text(
                                    text = stringResource(R.string.trash_purge_selected),
                                    color = trashPurgeLabelColor(palette, selectedRows.isNotEmpty()),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        },
                        trailing = {
                            if (selectedRows.isNotEmpty()) {
                                // Batch restore needs no confirmation, the same as a single-row
                                // restore.
                                SketchPrimaryButton(
                                    text = stringResource(R.string.trash_restore_selected, selectedRows.size),
                                    onClick = { onRestore(selectedRows) },
                                    testTag = "action_trash_restore_selected",
                                    icon = LucideIcons.Undo2,
                                    enabled = !busy,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * A normal-mode row: the swipe-revealed action only asks for a purge, and the trailing slot holds
 * the restore action.
 */
@Composable
private fun TrashRow(
    row: TrashRowUi,
    onRestore: (TrashRowUi) -> Unit,
    onPurge: (TrashRowUi) -> Unit,
    onSwipe: (TrashRowUi) -> Unit,
    swipeCollapseEpoch: Int,
) {
    // The swipe reveals the purge action; the kit's swipe row reports no swipe of its own, so
    // onSwipe has no hook here. Every row gets the same collapse signal from TrashBody.
    SwipeRevealAction(
        actionIcon = LucideIcons.Trash2,
        actionContentDescription = stringResource(R.string.trash_purge_confirm),
        contentText = stringResource(R.string.trash_purge_confirm),
        actionTestTag = "action_trash_purge_${row.id}",
        onTriggered = { onPurge(row) },
        onContentClick = {},
        modifier = Modifier.testTag("row_trash_${row.id}"),
        collapseSignal = swipeCollapseEpoch,
    ) {
        val palette = LocalAppPalette.current
        PaperRow(
            title = row.title,
            testTag = "row_trash_paper_${row.id}",
            modifier = Modifier.background(palette.bg).padding(horizontal = 20.dp),
            leading = { TrashRowMark(row) },
            content = { TrashRowSubtitle(row) },
            trailing = { TrashRestoreAction(row, onRestore) },
        )
    }
}

/** 选择模式的行：点整行或复选框都切换选中。 */
@Composable
private fun TrashPickRow(
    row: TrashRowUi,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The row click and the checkbox both call onToggle. The checkbox's new value is ignored,
    // because the toggle is worked out from the current selection.
    val palette = LocalAppPalette.current
    PaperRow(
        title = row.title,
        testTag = "row_trash_paper_${row.id}",
        modifier = Modifier.background(palette.bg).padding(horizontal = 20.dp),
        leading = { TrashRowMark(row) },
        content = { TrashRowSubtitle(row) },
        trailing = { SketchCheck(checked, { _ -> onToggle() }, "check_trash_${row.id}", row.title) },
        onClick = onToggle,
    )
}

/** 行标识：有记录标记时用标记，否则用对应插图，缺省落到 Box。 */
@Composable
internal fun TrashRowMark(row: TrashRowUi) {
    // Both lookups run on every recomposition, but the illustration is only drawn when no record
    // mark exists for the type.
    val mark = recordMarkFor(row.typeKey)
    val illustration = illustrationFor(row.typeKey) ?: IllustrationKind.Box
    if (mark != null) RecordMark(mark, size = 28.dp)
    else Illustration(illustration, size = 28.dp)
}

@Composable
internal fun TrashRowSubtitle(row: TrashRowUi) {
    // The desc and detail lines appear only when they have text; the occurred, deleted and
    // retention lines are always shown.
    val palette = LocalAppPalette.current
    if (row.desc.isNotEmpty()) Text(row.desc, color = palette.ink3, fontSize = 13.sp)
    row.detail?.takeIf { it.isNotEmpty() }?.let { Text(it, color = palette.ink3, fontSize = 13.sp) }
    Text(row.occurredText, color = palette.ink3, fontSize = 12.sp)
    Text(row.deletedAtText, color = palette.ink3, fontSize = 12.sp)
    Text(row.retentionText, color = palette.ink3, fontSize = 12.sp)
}

/** The purge label is danger-coloured while rows are picked and muted otherwise. */
internal fun trashPurgeLabelColor(palette: AppPalette, hasSelection: Boolean): Color =
    if (hasSelection) palette.danger else palette.ink3
