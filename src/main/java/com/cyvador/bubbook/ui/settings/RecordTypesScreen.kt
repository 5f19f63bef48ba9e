/*
 * Draws the settings page that splits the selected baby's record types into an enabled list, which
 * can be dragged into a new order, and an unused list, each row with a switch. RecordTypesScreen
 * collects the view model's state and passes it to RecordTypesBody, together with callbacks that
 * send toggles and moves back to the model. The body never edits the lists itself: it only reports
 * intents, so a new order or switch state shows up only when the model emits a new state. lineOf
 * turns a stored preference key into a RecordTypeLine and attaches the matching custom entity when
 * the key marks a custom type. A dashed coral marker under the fourth enabled row shows where the
 * home stickers stop.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomRecordTypeEntity
import com.cyvador.bubbook.data.datastore.isCustomRecordTypePrefKey
import com.cyvador.bubbook.ui.components.sketch.CustomIllustration
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.RecordMark
import com.cyvador.bubbook.ui.components.sketch.SketchSwitch
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.illustrationFor
import com.cyvador.bubbook.ui.components.sketch.recordMarkFor
import com.cyvador.bubbook.ui.custom.customTypeRowSubtitle
import com.cyvador.bubbook.ui.i18n.recordShortTitleRes
import com.cyvador.bubbook.ui.theme.AppElevation
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import sh.calvin.reorderable.ReorderableColumn

/** 首页贴纸显示的启用类型数量；分隔线画在第 HOME_STICKER_COUNT 个启用类型之后。 */
private const val HOME_STICKER_COUNT = 4

/** 把偏好里的类型 key 转成一行；自定义类型必须能在 [types] 里找到对应实体。 */
internal fun lineOf(key: String, types: List<CustomRecordTypeEntity>): RecordTypeLine {
    // Built-in keys need no lookup and become lines without an entity.
    if (!isCustomRecordTypePrefKey(key)) {
        return RecordTypeLine(key)
    }
    // Matches by comparing the entity id's string form with the key, and the first match wins. A
    // custom key with no entity throws IllegalStateException here instead of producing a row with
    // no name or icon.
    val entity = types.firstOrNull { it.id.toString() == key }
        ?: error("记录类型面板缺少自定义类型: $key")
    return RecordTypeLine(key, entity)
}

@Composable
internal fun RecordTypesScreen(
    navController: NavHostController,
    model: RecordTypesViewModel = viewModel()
) {
    // The state flow is collected only while the lifecycle is at least STARTED, and every new
    // emission recomposes the body.
    val state by model.uiState.collectAsStateWithLifecycle()
    // The model's methods are passed as references, so the body stays stateless and can be shown
    // with any RecordTypesUiState.
    RecordTypesBody(
        ui = state,
        onBack = { navController.popBackStack() },
        onToggle = model::setTypeEnabled,
        onMove = model::moveEnabled
    )
}

@Composable
fun RecordTypesBody(
    ui: RecordTypesUiState,
    onBack: () -> Unit,

    onToggle: (String, Boolean) -> Unit,
    onMove: (String, String) -> Unit
) {
    // The subtitle labels are resolved once per composition and passed as plain strings to
    // customTypeRowSubtitle for every custom row.
    val pal = LocalAppPalette.current
    val pickModeMoment = stringResource(R.string.custom_type_row_moment)
    val measureNumber = stringResource(R.string.custom_type_row_number)
    val measureTimer = stringResource(R.string.custom_measure_timer)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pal.bg)
            .navigationBarsPadding()
    ) {
        PageBar(
            title = stringResource(R.string.record_types_title),
            nav = PageNav.Back,
            onNav = onBack,
            navTestTag = "action_back",
            subtitle = ui.babyName
        )

        // With no baby selected, only a hint is shown and neither list is drawn.
        if (ui.noBaby) {
            Text(
                text = stringResource(R.string.common_pick_baby_first),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                color = pal.ink3
            )
        } else {
            // weight(1f) gives the scrolling area all the height left below the page bar.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp)
                    .testTag("screen_record_types")
            ) {
                Text(
                    text = stringResource(R.string.record_types_page_sub),
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 8.dp),
                    color = pal.ink3,
                    fontSize = 13.sp,
                    lineHeight = 1.5.em
                )

                TapeLabel(
                    text = stringResource(R.string.record_types_enabled),
                    modifier = Modifier.padding(top = 4.dp, bottom = 4.dp)
                )
                // onSettle reports the start and end indices within ui.enabled, and these are
                // turned into keys before onMove is called. For example, dropping the row at index
                // 2 onto index 0 calls onMove(enabled[2].key, enabled[0].key). Indices outside the
                // current list are ignored.
                ReorderableColumn(
                    list = ui.enabled,
                    onSettle = { from, to ->
                        if (from in ui.enabled.indices && to in ui.enabled.indices) {
                            onMove(ui.enabled[from].key, ui.enabled[to].key)
                        }
                    },
                ) { index, line, isDragging ->
                    key(line.key) {
                            Column {
                                // Enabled rows always show a checked switch, and the row being
                                // dragged is drawn raised.
                                RecordTypeRow(
                                    type = line.key,
                                    custom = line.custom,
                                    checked = true,
                                    elevated = isDragging,
                                    handleModifier = Modifier.draggableHandle(),
                                    subtitle = line.custom?.let { customTypeRowSubtitle(it, pickModeMoment, measureNumber, measureTimer) },
                                    onToggle = { onToggle(line.key, it) }
                                )
                                // With HOME_STICKER_COUNT at 4, the cut line goes under index 3,
                                // the fourth enabled row. It is hidden while that row is dragged
                                // so it does not move with it, and it never appears when fewer
                                // than four types are enabled.
                                if (index == HOME_STICKER_COUNT - 1 && !isDragging) {
                                    HomeCutLine(stringResource(R.string.record_types_cutoff))
                                }
                            }
                    }
                }

                // The header appears only when there are unused types. The loop below draws
                // nothing for an empty list.
                if (ui.unused.isNotEmpty()) {
                    TapeLabel(
                        text = stringResource(R.string.record_types_unused),
                        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                        tone = TapeTone.Indigo
                    )
                }
                // Unused rows get no drag handle, so they cannot be reordered. Their switch
                // reports the new value through the same onToggle as enabled rows.
                ui.unused.forEach { line ->
                    RecordTypeRow(
                        type = line.key,
                        custom = line.custom,
                        checked = false,
                        elevated = false,
                        handleModifier = null,
                        // 未启用的自定义类型也显示参数描述。
                        subtitle = line.custom?.let { customTypeRowSubtitle(it, pickModeMoment, measureNumber, measureTimer) },
                        onToggle = { onToggle(line.key, it) }
                    )
                }
            }
        }
    }
}

/** 虚线分隔标签：标出首页贴纸的截止位置。 */
@Composable
private fun HomeCutLine(label: String) {
    val pal = LocalAppPalette.current
    // The same 4dp value is used for the vertical padding around the marker and for the label's
    // start and top inset.
    val dot = 4.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = dot)
    ) {
        // 虚线横穿整行；label 用负旋转贴左端（-2°）。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .drawBehind {
                    // The line runs the full width at the vertical middle of the 2dp box, in
                    // dashes of 6dp drawn and 6dp skipped.
                    drawLine(
                        color = pal.coral,
                        start = Offset(0f, size.height / 2),
                        end = Offset(size.width, size.height / 2),
                        strokeWidth = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(6.dp.toPx(), 6.dp.toPx())
                        )
                    )
                }
        )
        // Rotating in graphicsLayer changes only how the label is drawn, so its layout space stays
        // unrotated and the rows around it do not shift.
        Text(
            text = label,
            modifier = Modifier
                .padding(start = dot, top = dot)
                .graphicsLayer { rotationZ = -2f },
            color = pal.coral,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun RecordTypeRow(
    type: String,
    custom: CustomRecordTypeEntity?,
    checked: Boolean,
    elevated: Boolean,
    handleModifier: Modifier?,
    subtitle: String?,
    onToggle: (Boolean) -> Unit
) {
    // A custom type shows its own name and no built-in illustration, while a built-in type uses
    // its short-title resource.
    val pal = LocalAppPalette.current
    // 自定义类型用它自己的名字，内置类型取短标题资源。
    val title = custom?.name ?: stringResource(recordShortTitleRes(type))
    // 内置类型按类型取对应插画；自定义类型不取。
    val illustration = if (custom == null) illustrationFor(type) else null
    // A null subtitle stays null, so built-in rows have no subtitle line. Otherwise it is wrapped
    // in the record_types_custom_sub format.
    val customSubtitle = subtitle?.let { stringResource(R.string.record_types_custom_sub, it) }
    // The test tag includes the type key, so each row can be found on its own. trailingOn is true
    // only for unchecked, unused rows.
    PaperRow(
        title = title,
        testTag = "row_record_type_$type",
        subtitle = customSubtitle,
        disabled = !checked,
        modifier = if (elevated) {
            // clip = false lets the shadow fall outside the row's bounds, and the background keeps
            // the lifted row opaque over the rows beneath it.
            Modifier
                .shadow(elevation = AppElevation.dialog, shape = RectangleShape, clip = false)
                .background(pal.bg)
        } else {
            Modifier
        },
        leading = {
            if (custom != null) {
                // 自定义类型画自定义插画；内置类型优先用记录标记，否则用插画。
                CustomIllustration(iconKey = custom.icon, colorHex = custom.color, size = 28.dp)
            } else {
                // For built-in types a record mark is tried first, then an illustration. A key
                // with neither throws, so every built-in key must map to one of them.
                recordMarkFor(type)?.let { RecordMark(it, size = 28.dp) }
                    ?: illustration?.let { Illustration(it, size = 28.dp) }
                    ?: error("记录类型没有插画: $type")
            }
        },
        trailing = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The switch passes its new checked value to onToggle, which the caller has
                // already bound to this row's key.
                SketchSwitch(
                    checked = checked,
                    onCheckedChange = onToggle,
                    testTag = "action_record_type_toggle_$type"
                )
                // The draggableHandle modifier is applied only to this 40dp grip, so a drag starts
                // only from the grip and not from the rest of the row.
                if (handleModifier != null) {
                    // 有拖拽句柄时显示握把图标，否则留出同宽空白。
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .testTag("action_record_type_handle_$type")
                            .then(handleModifier),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = LucideIcons.GripVertical,
                            contentDescription = stringResource(R.string.record_types_drag),
                            modifier = Modifier.size(20.dp),
                            tint = pal.ink3
                        )
                    }
                } else {
                    // The empty 40dp space keeps the switches of unused rows lined up with those
                    // of enabled rows.
                    Spacer(Modifier.size(40.dp))
                }
            }
        }
    )
}
