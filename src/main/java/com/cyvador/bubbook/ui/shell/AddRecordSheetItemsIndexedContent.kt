/*
 * Draws one cell of the add-record sheet's reorderable grid, where the string at the index picks
 * an inventory tile, a new-type tile, a custom-type tile or a built-in type tile. Each cell is
 * wrapped in a ReorderableItem bound to the shared reorder state. Opening-animation inputs are
 * read from slapDoneState, openingSlotsState and slapClock on every composition. Taps go out
 * through the constructor callbacks.
 */
package com.cyvador.bubbook.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.ui.components.sketch.StickerState
import com.cyvador.bubbook.ui.components.sketch.StickerTile
import com.cyvador.bubbook.ui.components.sketch.TypeGlyph
import com.cyvador.bubbook.ui.i18n.recordShortTitleRes
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

internal class AddRecordSheetItemsIndexedContent(
private val items: MutableList<String>,
private val fixedKeys: Set<String>,
private val reorderState: ReorderableLazyGridState,
private val reduced: Boolean,
private val slapClock: Animatable<Float, AnimationVector1D>,
private val onOpenInventory: () -> Unit,
private val onCreateType: () -> Unit,
private val customById: MutableMap<String, CustomRecordTypeEntity>,
private val liveKeys: Set<String>,
private val onSelectCustom: (CustomRecordTypeEntity) -> Unit,
private val onSelectType: (String) -> Unit,
private val slapDoneState: MutableState<Boolean>,
private val openingSlotsState: MutableState<Map<String, Int>?>

):@Composable (LazyGridItemScope, Int) -> Unit{
@Composable
override fun invoke(
scope: LazyGridItemScope,
index: Int
) {
// The same string is the ReorderableItem key and chooses the tile below.
val key = items[index]
// Keys in fixedKeys stay put: reordering is disabled for them and they get no drag handle.
val rowFixed = key in fixedKeys
scope.ReorderableItem(reorderState, key, modifier = Modifier.fillMaxWidth(), enabled = !rowFixed) { isDragging ->
val baseModifier = Modifier.fillMaxWidth()
    .sheetOpeningSlap(
        !reduced && !slapDoneState.value,
        slapDoneState.value,
        openingSlotsState.value?.get(key),
        slapClock,
    )
    .graphicsLayer(
        remember<GraphicsLayerScope.() -> Unit>(isDragging) {
            {
                // A dragged tile draws at 104%, so a 100 dp tile shows as 104 dp. Because the
                // block is remembered with isDragging as its key, it is rebuilt only when the drag
                // state flips.
                val lift = if (isDragging) 1.04f else 1f
                scaleX = lift
                scaleY = lift
            }
        }
    )
// Fixed rows cannot be picked up; the others are dragged with a long press.
val rowGestureModifier = if (rowFixed) Modifier else Modifier.longPressDraggableHandle()
// The inventory and new-type branches never attach rowGestureModifier, so they have no long-press
// handle even when they are not in fixedKeys.
when (key) {
    "inventory" -> StickerTile(
        title = stringResource(com.cyvador.bubbook.R.string.inventory_title),
        seed = index,
        state = StickerState.Normal,
        modifier = baseModifier,
        icon = inventoryIcon(),
        onClick = onOpenInventory,
        testTag = "action_add_inventory",
    )
    "new_type" -> {
        // The new-type icon is tinted with the palette's ink3 colour to match its Empty state.
        val dim = LocalAppPalette.current.ink3
        StickerTile(
            title = stringResource(com.cyvador.bubbook.R.string.add_sheet_new_type),
            seed = index,
            state = StickerState.Empty,
            modifier = baseModifier,
            icon = newTypeIcon(dim),
            onClick = onCreateType,
            testTag = "action_add_new_custom_type",
        )
    }
    else -> if (isCustomRecordTypePrefKey(key)) {
        // A custom key with no entry in customById stops composition with an IllegalStateException
        // naming the key. customById must therefore hold the entry before that key appears in
        // items.
        val custom = customById[key]
            ?: error("记一笔缺少自定义类型: $key")
        val isLive = key in liveKeys
        StickerTile(
            title = custom.name,
            seed = index,
            state = if (isLive) StickerState.Live else StickerState.Normal,
            modifier = baseModifier.then(rowGestureModifier),
            icon = customIcon(custom),
            onClick = remember(onSelectCustom, custom) { { onSelectCustom(custom) } },
            testTag = "action_add_custom_${custom.id}",
        )
    } else {
        // A built-in type takes its label from recordShortTitleRes(key) and its tag from the raw
        // key. Its click lambda is remembered per callback and key.
        val isLive = key in liveKeys
        StickerTile(
            title = stringResource(recordShortTitleRes(key)),
            seed = index,
            state = if (isLive) StickerState.Live else StickerState.Normal,
            modifier = baseModifier.then(rowGestureModifier),
            icon = typeIcon(key),
            onClick = remember(onSelectType, key) { { onSelectType(key) } },
            testTag = "action_add_type_$key",
        )
    }
}
        }
    }
}

/** Inventory cell icon: the sheet's box illustration. */
internal fun inventoryIcon(): @Composable (Boolean) -> Unit = addRecordSheetBoxIllustration

/** New-type cell icon: a plus in [tint]. */
internal fun newTypeIcon(tint: Color): @Composable (Boolean) -> Unit = { _ ->
    Icon(LucideIcons.Plus, null, Modifier.size(38.dp), tint)
}

/** Custom-type cell icon: the type's own glyph and colour. */
internal fun customIcon(custom: CustomRecordTypeEntity): @Composable (Boolean) -> Unit = { _ ->
    TypeGlyph("custom", 38.dp, iconKey = custom.icon, colorHex = custom.color)
}

/** Built-in type cell icon: the type's glyph. */
internal fun typeIcon(key: String): @Composable (Boolean) -> Unit = { _ ->
    TypeGlyph(key, 38.dp)
}
