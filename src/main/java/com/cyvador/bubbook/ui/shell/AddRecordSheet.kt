/*
 * Shows the record-adding sheet as an overlay on the home shell and lays out its four-column grid
 * of record types, followed by the fixed 盘存 and 新建类型 cells. AddRecordOverlay turns
 * AddSheetState.visible into an animated progress and keeps the panel composed until the closing
 * animation ends. Every opening re-keys AddRecordSheet, so its rule-writing and slap-in clocks
 * start fresh. Drag moves pass through resolveAddSheetReorder before reaching the caller. Cell
 * taps set sheet.coverEnter, call the caller's handler, and then hide the sheet.
 */
package com.cyvador.bubbook.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.SketchSheetPanel
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile
import com.cyvador.bubbook.ui.custom.CustomTimer
import com.cyvador.bubbook.ui.feed.FeedTimer
import com.cyvador.bubbook.ui.sleep.sleepTimer
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.AppSize
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.walk.walkTimer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState

/** Fixed sheet keys: the 盘存 grid cell and the trailing 新建类型 add cell. */
const val ADD_SHEET_INVENTORY_KEY = "inventory"
/**
 * Both fixed keys share the grid's key space with the enabled types, so enabledTypes must not
 * contain these strings or any duplicates, because lazy grid keys must be unique.
 */
const val ADD_SHEET_NEW_TYPE_KEY = "new_type"

/**
 * Whether a grid reorder should be applied, and if so the (from, to) pair to commit.
 *
 * The fixed cells are never moved; dropping a type onto one of them lands it on the
 * last enabled type's slot.
 */
fun resolveAddSheetReorder(
    enabledTypes: List<String>,
    fromKey: String,
    toKey: String,
): Pair<String, String>? {
    // Only type cells can be dragged; a drag that starts on a fixed cell is ignored.
    if (fromKey == ADD_SHEET_INVENTORY_KEY || fromKey == ADD_SHEET_NEW_TYPE_KEY) return null
    val target = when (toKey) {
        // With enabledTypes ["breast","sleep","walk"], dropping "sleep" on the inventory cell
        // yields ("sleep","walk"). Dropping "walk" there yields null, since it is already last. An
        // empty list also yields null through lastOrNull.
        ADD_SHEET_INVENTORY_KEY, ADD_SHEET_NEW_TYPE_KEY ->
            enabledTypes.lastOrNull()?.takeIf { it != fromKey } ?: return null
        else -> toKey
    }
    // Covers a drop onto the cell's own key, so the caller never receives a no-op move.
    if (fromKey == target) return null
    return fromKey to target
}

/**
 * The add sheet as a bottom-anchored cover on the home shell: a scrim fades in over the
 * content and the panel rises from the bottom edge.
 */
@Composable
fun AddRecordOverlay(
    sheet: AddSheetState,
    enabledTypes: List<String>,
    onSelectType: (String) -> Unit,
    onOpenInventory: () -> Unit,
    onReorder: (from: String, to: String) -> Unit = { _, _ -> },
    customTypes: List<CustomRecordTypeEntity> = emptyList(),
    onSelectCustom: (CustomRecordTypeEntity) -> Unit = {},
    onCreateType: () -> Unit = {},
) {
    val palette = LocalAppPalette.current
    val reduced = LocalReducedMotion.current
    val visible = sheet.visible
    // Handlers are read through updated state, so the cell lambdas built below always call the
    // latest handler without being rebuilt.
    val currentOnSelectType by rememberUpdatedState(onSelectType)
    val currentOnCreateType by rememberUpdatedState(onCreateType)
    val currentOnOpenInventory by rememberUpdatedState(onOpenInventory)
    val currentOnReorder by rememberUpdatedState(onReorder)

    // Keeps the panel composed after visible turns false until the closing animation has played.
    var showPanel by remember { mutableStateOf(false) }
    // Bumped on every opening (unless motion is reduced) so the sheet content is re-keyed.
    var entrance by remember { mutableIntStateOf(0) }
    // The panel slides up 64dp from the bottom edge while scaling 0.96→1 and fading in.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // At progress p the panel sits (1 - p) × slidePx below its rest position. For example, p = 0.5
    // gives 32dp lower, scale 0.98 and alpha 0.5.
    val slidePx = with(density) { 64.dp.toPx() }
    // Restarts whenever visibility or the reduced-motion setting changes, which cancels any
    // animation still running.
    LaunchedEffect(visible, reduced) {
        val spec = AppMotion.spec(reduced, AppMotion.addSheet())
        if (visible) {
            // Set before animating so the panel is composed and drawn while progress rises.
            showPanel = true
            // Under reduced motion the key stays the same, so the sheet's remembered state (grid
            // scroll, clocks) carries over between openings.
            if (!reduced) entrance++
            sheet.progress.animateTo(1f, spec)
        } else if (showPanel) {
            sheet.progress.animateTo(0f, spec)
            // Cleared only after progress reaches 0, so the fade-out stays visible. The early
            // return below then removes the overlay and its BackHandler.
            showPanel = false
            // Reset once the sheet is fully closed. The cell handlers set it to true just before
            // they hide the sheet.
            sheet.coverEnter = false
        }
    }
    if (!showPanel) return

    // Back while the sheet is open closes the sheet instead of navigating.
    BackHandler(enabled = true) { sheet.hide() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Scrim; tapping it dismisses the sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = sheet.progress.value.coerceIn(0f, 1f) }
                .background(palette.scrim)
                .appClickable(pressScale = 1f) { sheet.hide() },
        )
        // The panel itself, anchored to the bottom edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .graphicsLayer {
                    // Progress is read inside the layer block, so animation frames update the
                    // layer without recomposing.
                    val p = sheet.progress.value
                    // Pivot at bottom centre, so the scale shrinks toward the bottom edge the
                    // panel slides in from.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    translationY = (1f - p) * slidePx
                    val s = 0.96f + 0.04f * p
                    scaleX = s
                    scaleY = s
                    // Only alpha is clamped to [0, 1]; translation and scale follow progress as it
                    // is.
                    alpha = p.coerceIn(0f, 1f)
                }
                .pointerInput(Unit) { /* absorbs touches over the panel so they don't reach the scrim */ },
        ) {
            // A new entrance value throws away everything remembered inside, including the grid
            // state and both animation clocks.
            key(entrance) {
                val liveKeys = rememberLiveTypeKeys()
                AddRecordSheet(
                    enabledTypes = enabledTypes,
                    onSelectType = { type ->
                        sheet.coverEnter = true
                        currentOnSelectType(type)
                        sheet.hide()
                    },
                    onOpenInventory = {
                        sheet.coverEnter = true
                        currentOnOpenInventory()
                        sheet.hide()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    customTypes = customTypes,
                    liveKeys = liveKeys,
                    onCreateType = {
                        sheet.coverEnter = true
                        currentOnCreateType()
                        sheet.hide()
                    },
                    onSelectCustom = { type ->
                        sheet.coverEnter = true
                        onSelectCustom(type)
                        sheet.hide()
                    },
                    onReorder = { from, to -> currentOnReorder(from, to) },
                )
            }
        }
    }
}

/**
 * The type keys whose timer is currently running. An active custom timer without its
 * type binding throws.
 */
@Composable
private fun rememberLiveTypeKeys(): Set<String> {
    // Each StateFlow is collected, so a timer starting or stopping recomposes the sheet and
    // updates the live markers.
    val feed by FeedTimer.state.collectAsState()
    val sleep by sleepTimer.state.collectAsState()
    val walk by walkTimer.state.collectAsState()
    val custom by CustomTimer.state.collectAsState()
    return buildSet {
        // The feed timer marks the "breast" cell.
        if (feed.started) add("breast")
        if (sleep.started) add("sleep")
        if (walk.started) add("walk")
        if (custom.started) {
            // The custom timer is matched by its type id string, the same form used as customById
            // keys, so the matching custom cell shows as live. A running timer with a blank id
            // throws IllegalStateException.
            val customTypeId =
                custom.customTypeId.takeIf { it.isNotBlank() }
                    ?: error("进行中的自定义计时缺少类型")
            add(customTypeId)
        }
    }
}

/**
 * The record sheet content: one grid of type cells (enabled types, then the 盘存 cell and
 * the trailing 新建类型 cell); type cells can be dragged to reorder. Four columns.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AddRecordSheet(
    enabledTypes: List<String>,
    onSelectType: (String) -> Unit,
    onOpenInventory: () -> Unit,
    modifier: Modifier = Modifier,
    customTypes: List<CustomRecordTypeEntity> = emptyList(),
    liveKeys: Set<String> = emptySet(),
    onSelectCustom: (CustomRecordTypeEntity) -> Unit = {},
    onReorder: (from: String, to: String) -> Unit = { _, _ -> },
    onCreateType: () -> Unit = {},
) {
    val reduced = LocalReducedMotion.current
    // Clock for writing in the paper's ruling; skipped under reduced motion.
    val ruleClock = remember { Animatable(0f) }
    // Snaps to 0, waits 220ms, then writes the ruling in 400ms. It runs once per composition of
    // this sheet, and the overlay re-keys it on each opening.
    LaunchedEffect(reduced) {
        if (reduced) return@LaunchedEffect
        ruleClock.snapTo(0f)
        kotlinx.coroutines.delay(220)
        ruleClock.animateTo(1f, AppMotion.write(400))
    }

    // Custom types are keyed by id.toString(), so an enabled-type key equal to that string renders
    // as that custom type.
    val customById = customTypes.associateBy { it.id.toString() }
    // The fixed cells (盘存 entry + 新建类型 add) follow the enabled types.
    val fixedKeys = setOf(ADD_SHEET_INVENTORY_KEY, ADD_SHEET_NEW_TYPE_KEY)
    // For example, ["sleep","7"] gives the cell order sleep, 7, inventory, new_type.
    val keys = enabledTypes + ADD_SHEET_INVENTORY_KEY + ADD_SHEET_NEW_TYPE_KEY
    // reorderable holds the move closure once at setup — read the latest enabled types
    // through an updated-state so drags compare against the live order.
    val currentEnabled by androidx.compose.runtime.rememberUpdatedState(enabledTypes)
    val currentReorder by androidx.compose.runtime.rememberUpdatedState(onReorder)
    // Shared by the grid, the reorder state and the slap effect, which reads its laid-out items.
    val gridState = rememberLazyGridState()
    // Reduced motion = no slap, settled from the start.
    val slapDoneState = remember { mutableStateOf(reduced) }
    var slapDone by slapDoneState
    // Cell key -> slot, taken from the grid's laid-out items when the slap starts.
    val openingSlotsState = remember { mutableStateOf<Map<String, Int>?>(null) }
    var openingSlots by openingSlotsState
    // Runs linearly from 0 to the slap window in the same number of milliseconds, so its value
    // equals the elapsed milliseconds.
    val slapClock = remember { Animatable(0f) }
    LaunchedEffect(reduced) {
        if (reduced) { slapDone = true; return@LaunchedEffect }
        slapDone = false
        openingSlots = null
        slapClock.snapTo(0f)
        // Wait up to 500ms for the grid to lay out its first items.
        val info = withTimeoutOrNull(500) {
            snapshotFlow { gridState.layoutInfo.visibleItemsInfo }.first { it.isNotEmpty() }
        } ?: error("记一笔贴纸没有量到格子")
        // Slots are positions among the visible items in index order. With items 0–7 visible,
        // "sleep" at index 0 gets slot 0, and new_type at index 7 gets slot 7.
        val order = info.sortedBy { it.index }
        openingSlots = order.mapIndexed { i, item ->
            (item.key as? String ?: error("记一笔格子键不是字符串")) to i
        }.toMap()
        // The total duration depends on the last visible slot, so a longer visible list gives a
        // longer window.
        val total = AppMotion.sheetSlapWindow(order.lastIndex)
        slapClock.animateTo(
            total.toFloat(),
            androidx.compose.animation.core.tween(total, easing = androidx.compose.animation.core.LinearEasing),
        )
        slapDone = true
    }
    // Cells with non-String keys, and moves rejected by resolveAddSheetReorder, are ignored. The
    // grid reorders only once the caller supplies a new enabledTypes.
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to ->
        val fromKey = from.key as? String ?: return@rememberReorderableLazyGridState
        val toKey = to.key as? String ?: return@rememberReorderableLazyGridState
        val pair = resolveAddSheetReorder(currentEnabled, fromKey, toKey)
            ?: return@rememberReorderableLazyGridState
        currentReorder(pair.first, pair.second)
    }
    // The ruling clock is passed only when motion is allowed; null is passed under reduced motion.
    SketchSheetPanel(
        title = stringResource(R.string.home_add_title),
        modifier = modifier
            .semantics { testTagsAsResourceId = true }
            .testTag("screen_add_record_sheet"),
        ruleProgress = if (reduced) null else ruleClock,
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            // Sized by content, with a capped height.
            modifier = Modifier
                .heightIn(max = 480.dp)
                .fillMaxWidth(),
            state = gridState,
            contentPadding = PaddingValues(top = 4.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The key itself is the lazy item key, which lets drag-and-drop and the slot map
            // follow a cell as it moves.
            itemsIndexed(keys, key = { _, k -> k }) { index, _ ->
                // One sticker tile per key: its label, icon, tag and tap follow the key's kind.
                AddRecordSheetItemsIndexedContent(
                    keys.toMutableList(), fixedKeys, reorderState, reduced, slapClock, onOpenInventory, onCreateType,
                    customById.toMutableMap(), liveKeys, onSelectCustom, onSelectType, slapDoneState, openingSlotsState,
                ).invoke(this, index)
            }
        }

        // Leaves room for the tab bar.
        Spacer(Modifier.height(AppSize.tabBar - 16.dp))
    }
}

/** Slap-in reveal for a sheet cell, driven by the shared slap clock. */
@Composable
internal fun Modifier.sheetOpeningSlap(
    animate: Boolean,
    slapDone: Boolean,
    cellSlot: Int?,
    clock: Animatable<Float, AnimationVector1D>,
): Modifier {
    // Under reduced motion cells are drawn plainly.
    if (!animate) return this
    // Before slots are measured, or for a cell without a slot, no layer is applied while the slap
    // is still running.
    if (!slapDone && cellSlot == null) return this
    // Only reached with slapDone true, where a cell without a slot is treated as slot 0.
    val slot = cellSlot ?: 0
    // The layer lambda is rebuilt only when the slap finishes, the clock changes or the slot
    // changes. Between those events clock values are read at draw time.
    val layer: GraphicsLayerScope.() -> Unit = remember(slapDone, clock, slot) {
        {
            // Once slapDone, time is fixed at 0 and the clock is no longer read.
            val time = if (slapDone) 0 else clock.value.toInt()
            // Throws if sheetSlapT returns null for a slot that was measured.
            val t = AppMotion.sheetSlapT(time, slot, true) ?: error("视口内的贴纸进度缺失")
            // ModulateAlpha applies alpha to each draw operation instead of rendering to an
            // offscreen buffer.
            compositingStrategy = CompositingStrategy.ModulateAlpha
            alpha = AppMotion.slapAlpha(t)
            // Converted to pixels with the layer scope's density.
            translationY = Dp(AppMotion.slapTranslationDp(t)).toPx()
            val s = AppMotion.slapScale(t); scaleX = s; scaleY = s
            rotationZ = AppMotion.slapRotation(t, -6f)
        }
    }
    return graphicsLayer(layer)
}

/** One cell of the add sheet: a sticker with the type's label, drawn live while its timer runs. */
@Composable
internal fun SketchTypeCell(label: String, live: Boolean, modifier: Modifier = Modifier) {
    StickerTile(
        title = label,
        seed = label.hashCode(),
        state = if (live) StickerState.Live else StickerState.Normal,
        modifier = modifier,
        compact = true,
    )
}

// Gives the add-record sheet a 38 dp box illustration as a composable lambda. Its Boolean argument
// is ignored, so every call draws the same thing.
internal val addRecordSheetBoxIllustration: @Composable (Boolean) -> Unit = { _ ->
    Illustration(
        kind = IllustrationKind.Box,
        size = 38.dp,
    )
}
