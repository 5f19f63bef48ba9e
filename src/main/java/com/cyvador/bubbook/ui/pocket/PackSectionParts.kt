/*
 * Composables for a packing list screen: section headers drawn as tilted tape labels, item rows
 * for normal and organize modes, a hand-drawn check circle, and a sheet for moving items between
 * sections. Every piece takes its state and callbacks from the caller and keeps only animation
 * state and path caches of its own. Each row takes the caller's modifier and places it on its drag
 * handle, so the drag gesture attaches there and not to the whole row. Header tapes and move-sheet
 * rows both get their colour from sectionTone, so a section shows the same colour in both places.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackItemEntity
import com.cyvador.bubbook.data.pack.PackSectionGroup
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.StrokePathCache
import com.cyvador.bubbook.ui.components.sketch.Tape
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.drawCachedStroke
import com.cyvador.bubbook.ui.components.sketch.handRingPath
import com.cyvador.bubbook.ui.components.sketch.handTickPath
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.rememberDrawProgress
import com.cyvador.bubbook.ui.components.sketch.tapeColor
import com.cyvador.bubbook.ui.theme.AppMotion
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LocalReducedMotion
import com.cyvador.bubbook.ui.theme.LucideIcons

import java.util.UUID

/**
 * The order of this list sets the rotation in sectionTone: colorIndex 5 gives 5 % 4 = 1, which is
 * Sage, and colorIndex 4 wraps back to Blush.
 */
private val SectionTones = listOf(TapeTone.Blush, TapeTone.Sage, TapeTone.Mustard, TapeTone.Indigo)

/** 按组序号轮换胶带色。 */
fun sectionTone(colorIndex: Int) = SectionTones[colorIndex % SectionTones.size]

/**
 * 区块名胶带，统一 -1.5° 倾角。
 * [count] 给出则在名字后尾随一段灰色小字。
 */
@Composable
fun PackTape(
    name: String,
    tone: TapeTone,
    modifier: Modifier = Modifier,
    count: String? = null,
) {
    val s = LocalAppPalette.current
    // The tilt is applied through graphicsLayer, so it changes only how the tape is drawn; the
    // layout bounds and touch area stay unrotated.
    Box(modifier = modifier.graphicsLayer { rotationZ = -1.5f }) {
        // matchParentSize does not add to the Box's measured size, so the tape takes its size from
        // the text Row below it.
        Tape(color = tapeColor(tone), modifier = Modifier.matchParentSize())
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f, fill = false) a short name keeps its own width, and a long name
            // shrinks and ellipsizes so the count after it stays visible.
            Text(
                text = name,
                color = s.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // When count is null, neither the spacer nor the count text is added; the move sheet
            // passes no count.
            if (count != null) {
                Spacer(Modifier.size(6.dp))
                Text(
                    text = count,
                    color = s.ink2,
                    fontSize = 12.sp,
                    lineHeight = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 区块头：胶带上写组名与已划 / 总数。
 * 平常尾随 + 与折叠箭头；编辑时整头点击改名，尾随上移、下移与删除。
 */
@Composable
fun PackSectionHeader(
    group: PackSectionGroup,
    folded: Boolean,
    editing: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    onToggle: () -> Unit,
    onAdd: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onShift: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalAppPalette.current
    val id = group.section.id
    val name = group.section.name
    // 箭头按折叠态旋转。
    val reduced = LocalReducedMotion.current
    // The chevron angle is -90 when folded and 0 when expanded; the reduced-motion flag is passed
    // into the animation spec.
    val chevronTurn by animateFloatAsState(
        targetValue = if (folded) -90f else 0f,
        animationSpec = AppMotion.spec(reduced, AppMotion.spatialDefault()),
        label = "pack_section_chevron",
    )
    // One click handler covers the whole header, and its target depends on the mode: rename while
    // editing, fold toggle otherwise.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(s.bg)
            // 编辑时点击整头改名，平常点击折叠 / 展开。
            .appClickable(onClick = if (editing) onRename else onToggle)
            .testTag("item_pack_section_" + id)
            .padding(start = 18.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label area take whatever width the trailing buttons leave, so the
        // buttons stay fixed at the right edge.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is checked items over all items, for example "3/5" with three of five
            // checked and "0/0" for an empty section.
            PackTape(
                name,
                sectionTone(group.colorIndex),
                Modifier.weight(1f, fill = false),
                count = "${group.checkedCount}/${group.items.size}",
            )
            // 编辑时以铅笔提示可改名；折叠时显示提示小字。
            if (editing) {
                Icon(
                    LucideIcons.Pencil,
                    contentDescription = null,
                    tint = s.ink3,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(14.dp),
                )
            } else if (folded) {
                Text(
                    stringResource(R.string.pack_section_folded),
                    color = s.ink3,
                    fontSize = 12.sp,
                    lineHeight = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // The trailing controls swap completely between modes; the add button and chevron are
        // absent while editing.
        if (editing) {
            // 上移复用向下箭头旋转 180°；首位不能上移，末位不能下移。
            HeaderIcon(
                LucideIcons.ChevronDown,
                stringResource(R.string.pack_section_up),
                "action_pack_section_up_" + id,
                onClick = { onShift(-1) },
                enabled = !isFirst,
                rotation = 180f,
            )
            // onShift gets +1 here and -1 from the button above; the caller decides what each
            // direction does to the order.
            HeaderIcon(
                LucideIcons.ChevronDown,
                stringResource(R.string.pack_section_down),
                "action_pack_section_down_" + id,
                onClick = { onShift(1) },
                enabled = !isLast,
            )
            // Delete has no enabled guard, so it is available on every section, including the
            // first and last.
            HeaderIcon(
                LucideIcons.Trash2,
                stringResource(R.string.swipe_delete),
                "action_pack_section_delete_" + id,
                onClick = onDelete,
                tint = s.danger,
            )
        } else {
            // The add button's accessibility text has the section name formatted into it, so each
            // section's button reads differently.
            HeaderIcon(
                LucideIcons.Plus,
                stringResource(R.string.pack_section_draft, name),
                "action_pack_section_add_" + id,
                onClick = onAdd,
            )
            // The chevron is a plain icon with no click handler; the header's own click folds and
            // unfolds. chevronTurn is read inside the graphicsLayer block, so each animation frame
            // updates the layer without recomposing.
            Icon(
                LucideIcons.ChevronDown,
                contentDescription = stringResource(if (folded) R.string.action_expand else R.string.action_collapse),
                tint = s.ink3,
                modifier = Modifier
                    .size(16.dp)
                    .graphicsLayer { rotationZ = chevronTurn },
            )
        }
    }
}

/** 区块头上 44dp 的图标按钮；禁用时描成线色。 */
@Composable
private fun HeaderIcon(
    icon: ImageVector,
    description: String,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    rotation: Float = 0f,
    tint: Color? = null,
) {
    val s = LocalAppPalette.current
    // The description sits on the clickable Box and the inner Icon has none, so screen readers
    // announce each button once.
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = description }
            .appClickable(onClick = onClick, enabled = enabled, pressScale = 0.9f)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button always uses the line colour, even when a tint is given; an enabled
        // button with a null tint falls back to ink2.
        Icon(
            icon,
            contentDescription = null,
            tint = if (enabled) tint ?: s.ink2 else s.line,
            modifier = Modifier
                .size(18.dp)
                .graphicsLayer { rotationZ = rotation },
        )
    }
}

/** 件行：滑动露出删除操作，拖动时整行微微抬起。 */
@Composable
fun PackItemRow(
    item: PackItemEntity,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    revealWidth: Int,
    dragging: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val s = LocalAppPalette.current
    // The description names the action the toggle will perform: an unchecked item reads as
    // "check", a checked one as "uncheck".
    val toggleDescription = stringResource(
        if (item.checked) R.string.action_uncheck else R.string.action_check,
    )
    // Delete and toggle are passed to SwipeRevealAction with swipeEnabled = false. The lift
    // transform goes on this outer modifier, so the action layer tilts together with the row.
    SwipeRevealAction(
        actionIcon = LucideIcons.Trash2,
        actionContentDescription = stringResource(R.string.swipe_delete),
        actionTestTag = "action_pack_swipe_" + item.id,
        onTriggered = onDelete,
        onContentClick = onToggle,
        modifier = Modifier
            .fillMaxWidth()
            .liftWhenDragging(dragging),
        collapseSignal = revealWidth,
    ) {
        // While dragging, the background switches from bg to surface so the lifted row stands
        // apart from the rows beneath it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(if (dragging) s.surface else s.bg)
                .paperRule(s.line)
                .padding(start = 22.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes all width not used by the circle and handle, wraps to at most three
            // lines, and gets vertical padding to keep multi-line names off the rule.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
            ) {
                PackItemName(item, maxLines = 3)
            }
            // The circle reflects item.checked and calls the same onToggle that SwipeRevealAction
            // receives as onPassed.
            PackPickCircle(
                checked = item.checked,
                onToggle = onToggle,
                testTag = "action_pack_toggle_" + item.id,
                contentDescription = toggleDescription,
            )
            // 拖动把手；外部传入的拖动手势挂在这里。
            val dragDescription = stringResource(R.string.pack_drag)
            // The caller's modifier is chained after the semantics and before the test tag, so any
            // drag gesture it carries applies only to this 44dp handle.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .semantics { contentDescription = dragDescription }
                    .then(modifier)
                    .testTag("action_pack_drag_" + item.id),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    LucideIcons.GripVertical,
                    contentDescription = null,
                    tint = s.ink3,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/** 整理模式下的件行：选取圈、件名、改名铅笔与拖动把手。 */
@Composable
fun PackOrganizeRow(
    item: PackItemEntity,
    selected: Boolean,
    onSelect: () -> Unit,
    onRename: () -> Unit,
    dragging: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val s = LocalAppPalette.current
    // liftWhenDragging comes first in the chain, so the tilt and scale wrap the background, the
    // rule and the click area. Tapping anywhere on the row selects the item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .liftWhenDragging(dragging)
            .heightIn(min = 52.dp)
            .background(if (dragging) s.surface else s.bg)
            .paperRule(s.line)
            .appClickable(onClick = onSelect)
            .testTag("item_pack_" + item.id)
            .padding(start = 22.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Here the circle shows the selection state and not item.checked; the circle and the row
        // both call onSelect.
        PackPickCircle(
            checked = selected,
            onToggle = onSelect,
            testTag = "action_pack_pick_" + item.id,
            contentDescription = stringResource(if (selected) R.string.pack_unpick else R.string.pack_pick),
        )
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fill = false lets a short name keep its own width, so the pencil sits right after
            // the text instead of at the far end of the row.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(vertical = 8.dp),
            ) {
                PackItemName(item, maxLines = 3)
            }
            val renameDescription = stringResource(R.string.pack_item_rename)
            // The padding is inside the clickable 44dp box, so the whole box stays tappable while
            // the 14dp pencil sits 8dp in from its left edge.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .semantics { contentDescription = renameDescription }
                    .appClickable(onClick = onRename, pressScale = 0.9f)
                    .testTag("action_pack_rename_item_" + item.id)
                    .padding(start = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Icon(
                    LucideIcons.Pencil,
                    contentDescription = null,
                    tint = s.ink3,
                    modifier = Modifier.size(14.dp),
                )
            }
        }
        // 拖动把手；外部传入的拖动手势挂在这里。
        val dragDescription = stringResource(R.string.pack_drag)
        // As in PackItemRow, the caller's modifier attaches only to this handle, between the
        // semantics and the test tag.
        Box(
            modifier = Modifier
                .size(44.dp)
                .semantics { contentDescription = dragDescription }
                .then(modifier)
                .testTag("action_pack_drag_" + item.id),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                LucideIcons.GripVertical,
                contentDescription = null,
                tint = s.ink3,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/** 件名；已划的件用灰墨加删除线。 */
@Composable
internal fun PackItemName(
    entity: PackItemEntity,
    maxLines: Int,
) {
    val s = LocalAppPalette.current
    // Checked items use ink3 and a strike-through, whether they appear in a normal row or an
    // organize row.
    Text(
        text = entity.name,
        color = if (entity.checked) s.ink3 else s.ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 1.3.em,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        textDecoration = if (entity.checked) TextDecoration.LineThrough else null,
    )
}

/** 拖动中的行略微旋转并放大 2%。 */
private fun Modifier.liftWhenDragging(dragging: Boolean): Modifier =
    if (dragging) {
        // A -1.2° tilt with 2% scale; graphicsLayer leaves layout untouched, so neighbouring rows
        // do not move while one is lifted.
        this.graphicsLayer {
            rotationZ = -1.2f
            scaleX = 1.02f
            scaleY = 1.02f
        }
    } else {
        // When not dragging, the receiver is returned unchanged and no layer is added.
        this
    }

/** 手绘勾选圈：选中时填充珊瑚色实心圆并描出对勾；环与对勾的路径按尺寸缓存。 */
@Composable
fun PackPickCircle(
    checked: Boolean,
    onToggle: () -> Unit,
    testTag: String,
    contentDescription: String,
) {
    val s = LocalAppPalette.current
    // Both caches survive recomposition; each builds its path from a lambda, and sync is called
    // with the current size before every draw.
    val ringCache = remember { StrokePathCache { handRingPath(it) } }
    val tickCache = remember { StrokePathCache { handTickPath(it) } }
    // The progress state animates toward the checked value with separate on and off specs, and is
    // read as .value only during drawing.
    val progress = rememberDrawProgress(checked, AppMotion.circleOn(), AppMotion.circleOff())
    // The 44dp outer Box is the touch target, and the visible circle is the 22dp box inside it.
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics {
                // The explicit this is needed because the contentDescription parameter shadows the
                // semantics property with the same name.
                this.contentDescription = contentDescription
            }
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onValueChange = { onToggle() },
            )
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        // 进度在绘制阶段读取，动画帧只触发重绘。
        Box(
            modifier = Modifier
                .size(22.dp)
                .drawBehind {
                    // In the fill below, the radius grows with p: in the 22dp box, p = 0.5 gives a
                    // 5.5dp radius and p = 1 fills the full 11dp.
                    val p = progress.value
                    if (p > 0f) {
                        drawCircle(color = s.coral, radius = (size.minDimension / 2f) * p)
                    }
                    // The ring is drawn on every frame, including p = 0, so an unchecked circle
                    // still shows its outline.
                    ringCache.sync(size)
                    // 过半后外环也换成珊瑚色。
                    drawCachedStroke(ringCache, 1f, if (p > 0.5f) s.coral else s.ink2, Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    // At zero progress, the early return skips the tick and its translate
                    // entirely.
                    if (p <= 0f) return@drawBehind
                    // 对勾按终态尺寸缓存，居中后下移 1dp 再按进度描出。
                    val tk = size.minDimension * 0.56f
                    // The tick cache is synced to the tick square, not the box: 22dp × 0.56 gives
                    // about 12.32dp a side.
                    tickCache.sync(Size(tk, tk))
                    // The offsets centre that square. For 22dp, (22 - 12.32) / 2 = 4.84dp from the
                    // left, and 5.84dp from the top after the extra 1dp.
                    val tl = (size.width - tk) / 2f
                    val tt = (size.height - tk) / 2f + 1.dp.toPx()
                    // The translate is undone in finally, so drawing that follows in this scope is
                    // not shifted even if the stroke call throws.
                    drawContext.transform.translate(tl, tt)
                    try {
                        // Passing p as the progress draws only part of the tick, in onAccent, on
                        // top of the coral fill.
                        drawCachedStroke(tickCache, p, s.onAccent, Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                    } finally {
                        drawContext.transform.translate(-tl, -tt)
                    }
                },
        )
    }
}

/** 整理模式顶部的改名入口。 */
@Composable
fun PackOrganizeStrip(onRename: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label, callback and test tag are passed positionally; the pencil icon is the only
        // named argument.
        TextAction(
            stringResource(R.string.pack_rename_list),
            onRename,
            "action_pack_rename",
            icon = LucideIcons.Pencil,
        )
    }
}

/** 把件移到别的区块的底部面板。 */
@Composable
fun PackMoveSheet(
    visible: Boolean,
    groups: List<PackSectionGroup>,
    onPick: (UUID?) -> Unit,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Whether the sheet shows is controlled entirely by visible; dismissing only reports through
    // onDismiss.
    SketchSheet(visible, onDismiss, "sheet_pack_move", stringResource(R.string.pack_move_title)) {
        PackMoveOptions(groups = groups, onPick = onPick, onNew = onNew)
    }
}

/** 可选目标：各区块（带件数）、散件、新建区块。 */
@Composable
fun PackMoveOptions(
    groups: List<PackSectionGroup>,
    onPick: (UUID?) -> Unit,
    onNew: () -> Unit,
) {
    val s = LocalAppPalette.current
    // The list grows to at most 420dp and scrolls after that, so long section lists keep the sheet
    // bounded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 8.dp),
    ) {
        // One row per group, in list order; picking a row passes that section's id to onPick.
        groups.forEach { group ->
            MoveOption(
                tag = "action_pack_move_to_" + group.section.id,
                onClick = { onPick(group.section.id) },
            ) {
                Row(modifier = Modifier.weight(1f)) {
                    PackTape(
                        group.section.name,
                        sectionTone(group.colorIndex),
                        Modifier.weight(1f, fill = false),
                    )
                }
                // This number is the section's total item count, not the checked count shown in
                // headers.
                Text(
                    "${group.items.size}",
                    color = s.ink3,
                    fontSize = 14.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        // A null id in onPick means the item becomes loose and belongs to no section.
        MoveOption(tag = "action_pack_move_loose", onClick = { onPick(null) }) {
            Text(stringResource(R.string.pack_move_loose), color = s.ink2, fontSize = 16.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The create option calls onNew instead of onPick, and with ruled = false it is the only
        // row without a paper rule.
        MoveOption(tag = "action_pack_move_new", onClick = onNew, ruled = false) {
            Icon(LucideIcons.Plus, contentDescription = null, tint = s.accent, modifier = Modifier.padding(end = 6.dp).size(18.dp))
            Text(stringResource(R.string.pack_move_new), color = s.accent, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A shared row shell for move targets. The content runs in RowScope so callers can give children
 * weights, and every row keeps a 52dp minimum height.
 */
@Composable
private fun MoveOption(
    tag: String,
    onClick: () -> Unit,
    ruled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val s = LocalAppPalette.current
    // The paper rule is added only when ruled is true; an empty Modifier keeps the chain the same
    // otherwise.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (ruled) Modifier.paperRule(s.line) else Modifier)
            .appClickable(onClick = onClick)
            .testTag(tag)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
