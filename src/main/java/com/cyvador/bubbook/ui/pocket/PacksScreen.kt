/*
 * Shows the current baby's packs as a swipeable list, with an icon picker sheet and a delete
 * confirmation, and provides the icon grid and draft name row that other screens can reuse.
 * PacksScreen reads PacksViewModel.uiState and sends taps back to the model (openIconPicker,
 * askDelete, startAdd). Whether the sheet and the dialog show depends only on the state fields
 * iconPackId and deletingId, and their results go back through pickIcon/dismissIcon and
 * confirmDelete/dismissDelete. PackDraftRow holds its draft text itself or gets it from the
 * caller. It checks length and blankness before calling onCommit, and it uses an epoch counter to
 * move focus back into the field after each successful add.
 */
package com.cyvador.bubbook.ui.pocket

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.pack.PackEntity
import com.cyvador.bubbook.data.pack.PackKinds
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.LengthCounter
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperTrailing
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.components.sketch.dashedPaperRule
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.components.sketch.wobbleRightRule
import com.cyvador.bubbook.ui.record.LineInput
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons

/**
 * 包列表页：每个包一行（封皮印 + 名字 + 副标题），左滑可删除。
 *
 * 顶栏 PageBar 左 Back、副标题写宝宝名；未选宝宝时只显示提示。
 */
@Composable
fun PacksScreen(
    navController: NavHostController,
    onOpenPack: (String) -> Unit,
    model: PacksViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so a screen in the background does
    // not recompose on state changes.
    val state by model.uiState.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    // The same list state goes to the LazyColumn and to the swipe-collapse hook, so scrolling this
    // list is what closes an open row.
    val listState = rememberLazyListState()
    // 列表滚动时，已左滑打开的行归位。
    val swipeEpoch = rememberSwipeCollapseEpoch(listState)

    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag("screen_packs"),
    ) {
        PageBar(
            title = stringResource(R.string.pocket_bring),
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_packs_back",
            subtitle = state.babyName?.let { stringResource(R.string.packs_sub, it) },
        )

        // With no baby selected, only the hint is shown: no rows and no add footer.
        if (state.babyName == null) {
            Text(
                text = stringResource(R.string.pocket_no_baby),
                color = palette.ink2,
                fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 22.dp),
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // key = pack.id：行状态跟着包走，不随位置串位。
                items(state.packs, key = { it.id }) { pack ->
                    // The view model's localized summary line for this pack.
                    val subtitle = state.subs.getValue(pack.id)
                    // The id goes to onOpenPack as a String, so the caller must parse it back if
                    // it needs the numeric id.
                    PackListRow(
                        pack = pack,
                        subtitle = subtitle,
                        onOpen = { onOpenPack(pack.id.toString()) },
                        onIcon = { model.askIcon(pack.id) },
                        onDelete = { model.askDelete(pack.id) },
                        collapseEpoch = swipeEpoch,
                    )
                }
                // The footer is the last lazy item, so it scrolls with the rows instead of staying
                // pinned under the list.
                item {
                    PacksFooter(onAdd = model::addPack)
                }
            }
        }
    }

    // 换图标：点封皮即开的图标选择器。
    val iconPack = state.packs.find { it.id == state.iconPackId }
    // The sheet shows only while iconPackId matches a pack still in the list. If that pack
    // disappears, for example after a delete, the sheet closes even if iconPackId is still set.
    PackIconSheet(
        show = iconPack != null,
        current = iconPack?.icon,
        onPick = model::pickIcon,
        onDismiss = model::dismissIcon,
    )

    // The dialog stays up as long as deletingId is non-null. If the pack is already gone, the
    // title is built with an empty name.
    state.deletingId?.let { id ->
        val name = state.packs.find { it.id == id }?.name.orEmpty()
        AppConfirmDialog(
            title = stringResource(R.string.packs_delete_title, name),
            message = stringResource(R.string.packs_delete_body),
            confirmText = stringResource(R.string.swipe_delete),
            confirmIsDanger = true,
            onConfirm = model::confirmDelete,
            onDismiss = model::dismissDelete,
        )
    }
}

/**
 * 一个包的列表行：封皮印 + 名字 / 副标题 + 行尾箭头，左滑露出删除。
 * [onOpen] 点整行（进详情）、[onIcon] 点封皮印（换图标）、[onDelete] 点左滑露出的删除。
 */
@Composable
internal fun PackListRow(
    pack: PackEntity,
    subtitle: String,
    onOpen: () -> Unit,
    onIcon: () -> Unit,
    onDelete: () -> Unit,
    collapseEpoch: Int,
) {
    val palette = LocalAppPalette.current
    // TopStart alignment stacks the swipe layer from the row's top-left corner.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // 行左滑 → 尾部露出删除。
        SwipeRevealAction(
            actionIcon = LucideIcons.Trash2,
            actionContentDescription = stringResource(R.string.swipe_delete),
            actionTestTag = "action_pack_list_swipe_${pack.id}",
            onTriggered = onDelete,
            onContentClick = onOpen,
            collapseSignal = collapseEpoch,
            modifier = Modifier.fillMaxWidth(),
            contentModifier = { progress ->
                if (progress < -1f) {
                    // The wobbly right rule is drawn only while progress is below -1. The seed
                    // comes from the pack name's hash, so the same name always gets the same
                    // wobble across recompositions.
                    Modifier.wobbleRightRule(
                        color = palette.ink.copy(alpha = 0.6f),
                        seed = pack.name.hashCode(),
                    )
                } else Modifier
            },
            content = {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .background(palette.bg)
                        .paperRule(palette.line)
                        .padding(horizontal = 22.dp, vertical = 8.dp)
                        .testTag("item_pack_list_${pack.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 名字前的封皮印：点它换图标。
                    PackMark(pack.icon, size = 28.dp, modifier = Modifier.padding(end = 12.dp), onClick = onIcon, testTag = "action_pack_icon_${pack.id}")
                    // Weight 1 gives the text column all the width left after the mark and the
                    // trailing arrow. This keeps the arrow at the end and lets long names
                    // ellipsize.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = pack.name,
                            color = palette.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 1.3.em,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = subtitle,
                            color = palette.ink2,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The trailing marker is the last child of the row, so it sits at the right
                    // edge.
                    PaperTrailing()
                }
            },
        )
    }
}

/**
 * 图标选择器：顶栏 action_pack_icon_none 清除图标，网格里点选图标。
 */
@Composable
private fun PackIconSheet(show: Boolean, current: String?, onPick: (String?) -> Unit, onDismiss: () -> Unit) {
    // The sheet's header action calls onPick(null), which is how an icon is cleared. Grid taps
    // pass a key instead.
    SketchSheet(
        visible = show, onDismissRequest = onDismiss, testTag = "sheet_pack_icon",
        title = stringResource(R.string.packs_icon),
        trailing = {
            TextAction(stringResource(R.string.packs_icon_none), { onPick(null) }, "action_pack_icon_none", tone = TextTone.Go)
        },
    ) {
        // The current icon is passed through so the grid can show which key is selected.
        PackIconGrid(current, onPick = onPick)
    }
}

/**
 * 图标网格：6 列平铺 [PackKinds.ICONS]，高度不超过 [height]。
 */
@Composable
fun PackIconGrid(current: String?, onPick: (String?) -> Unit, height: Dp = 320.dp) {
    // Fixed(6) means the row count is the icon count divided by 6, rounded up; for example, 13
    // icons make 3 rows. A lazy grid cannot measure under an unbounded height, so the max height
    // is also what lets it sit inside a sheet or a scrolling parent.
    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = Modifier.heightIn(max = height).fillMaxWidth(),   // 有上界，弹窗里照常滚动
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(top = 4.dp, bottom = 6.dp),
    ) {
        // Each tile gets the whole icon list and its index along with its own key.
        itemsIndexed(PackKinds.ICONS) { i, key ->
            PackIconTile(PackKinds.ICONS, i, key, current, onPick)
        }
    }
}

/**
 * 新建名字的草稿行：[leading] 前置控件（给它的回调会聚焦输入）+ LineInput + 字数计数 + 「添加」。
 *
 * 传入 [text] / [onChange] 时文本由外部持有，否则自持草稿。
 * [onCommit] 返回 null 表示成功（清空并重新聚焦），否则返回的错误文案显示在行下。
 * 空输入时提交或失焦交给 [onBlankTap]（若有）。
 */
@Composable
fun PackDraftRow(placeholder: String, testTag: String, addTag: String, onCommit: (String) -> String?, maxLength: Int, modifier: Modifier = Modifier, leading: @Composable (onTap: () -> Unit) -> Unit = {}, onBlankTap: (() -> Unit)? = null, text: String? = null, onChange: ((String) -> Unit)? = null) {
    // Local draft, used only when text is null.
    var draft by remember { mutableStateOf("") }
    // The error message below the row. Any edit or a successful commit clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // 每次提交成功 +1，触发重新聚焦并弹键盘；有 onBlankTap 时初值为 1，进来即聚焦。
    val epoch = remember { mutableIntStateOf(if (onBlankTap != null) 1 else 0) }
    // 记住上一次是否有焦点，用来判断「失焦」。
    var focused by remember { mutableStateOf(false) }
    // This requester is attached to the LineInput. commit, the leading callback and the epoch
    // effect all use it to bring focus back.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val palette = LocalAppPalette.current
    // An epoch of 0 skips the effect, so without onBlankTap the field does not grab focus on first
    // composition. Each increment restarts the effect; for example, 0→1 after the first add
    // requests focus and shows the keyboard.
    LaunchedEffect(epoch.intValue) { if (epoch.intValue == 0) return@LaunchedEffect; focus.requestFocus(); keyboard?.show() }
    // An external text always wins over the local draft.
    val curText = text ?: draft
    // Length is measured by PackKinds.nameLength, not String.length, and the same value drives the
    // counter, the guard and the button state.
    val curLen = PackKinds.nameLength(curText)
    // Edits go to onChange whenever it is given. Otherwise they update the local draft.
    fun setDraft(value: String) {
        if (onChange != null) onChange(value) else draft = value
    }
    fun commit() {
        // The Add button is disabled when the text is too long, but IME Done still reaches commit,
        // so this guard is what blocks overlong names from that path.
        if (curLen > maxLength) return          // 超长不提交
        // For blank text, a caller that supplies onBlankTap decides what happens. Otherwise focus
        // and the keyboard return to the field.
        if (curText.isBlank()) {
            if (onBlankTap != null) { onBlankTap(); return }
            focus.requestFocus(); keyboard?.show(); return
        }
        val err = onCommit(curText)
        // When onCommit returns null, the text is cleared, the error is dropped and the epoch is
        // bumped to refocus. Any other return value becomes the message shown under the row, and
        // the text stays.
        if (err == null) { setDraft(""); error = null; epoch.intValue++ } else error = err
    }
    Column(
        modifier
            .fillMaxWidth()
            .dashedPaperRule(palette.accent),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The leading slot gets a callback that focuses the input, so tapping the leading
            // control starts typing.
            leading { focus.requestFocus(); keyboard?.show() }
            Box(Modifier.weight(1f)) { LineInput(
                value = curText, onValueChange = { setDraft(it); error = null }, placeholder = placeholder, testTag = testTag,
                singleLine = true,
                modifier = Modifier.focusRequester(focus).onFocusChanged { s ->
                    // 失焦且输入为空时交给 onBlankTap。
                    val blankTap = focused && !s.isFocused
                    // The previous focus value must be read before this update. Otherwise the
                    // focused→unfocused transition that sets blankTap would be lost.
                    focused = s.isFocused
                    // Fires only on losing focus, only with onBlankTap present, and only for blank
                    // text. Losing focus with some text typed does nothing.
                    if (blankTap && onBlankTap != null && curText.isBlank()) onBlankTap()
                },
                type = KeyboardType.Text, imeAction = ImeAction.Done, onDone = { commit() },
            ) }
            // The counter shows the same nameLength value that commit checks.
            LengthCounter(count = curLen, max = maxLength)
            // The button calls the same commit as IME Done, so both paths follow the same blank
            // and length rules.
            TextAction(stringResource(R.string.packs_add), { commit() }, addTag, tone = TextTone.Go, enabled = curLen <= maxLength)
        }
        // The 48dp start padding indents the error past the leading control.
        error?.let { Text(it, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(start = 48.dp, bottom = 6.dp)) }
    }
}
