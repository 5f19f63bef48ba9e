/*
 * Shows the food library as a scrollable list in two modes: a full screen where tapping a food
 * opens a marking sheet, and a full-window picker dialog that reports the tapped food's name.
 * FoodLibraryScreen binds the view model, collects its UI state and remembers the tapped name
 * locally. FoodPickerDialog wraps the same content with picking set. FoodLibraryContent holds the
 * filter, search text and expanded categories, and derives the visible groups from them on every
 * recomposition. Helpers draw the summary counts, the colour legend and group headers, and map
 * category keys to labels and tape colours; an unknown key in the label mapping throws.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.FoodCategoryIllustration
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PostIt
import com.cyvador.bubbook.ui.components.sketch.PostNumber
import com.cyvador.bubbook.ui.components.sketch.PostTone
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.scrapNumStyle

@Composable
fun FoodLibraryScreen(
    onBack: () -> Unit,
    viewModel: FoodLibraryViewModel = viewModel(),
) {
    // The Unit key never changes, so bindCurrent runs once each time this screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.bindCurrent() }
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background show up when the screen is visible again.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    // 正在标记的食物名；为 null 时不显示标记面板
    var marking by remember { mutableStateOf<String?>(null) }
    FoodLibraryContent(
        ui = ui,
        picking = false,
        onBack = onBack,
        onItemClick = { marking = it.name },
    )
    // Only the name is kept, so the item is looked up again in the latest library on every
    // recomposition. If the library is null or the lookup yields null, the sheet is not shown,
    // even though marking keeps its value.
    val item = marking?.let { name -> ui.library?.item(name) }
    if (item != null) {
        // Save and clear reach the view model by item name. The last callback resets marking to
        // null, which removes the sheet on the next recomposition.
        FoodMarkSheet(
            item,
            { level, reactions, note -> viewModel.save(item.name, level, reactions, note) },
            { viewModel.clear(item.name) },
            { marking = null },
        )
    }
}

@Composable
fun FoodPickerDialog(
    ui: FoodLibraryUi,
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width and decor fitting lets the dialog cover the whole
    // window. The Box below then paints the page background itself and pads for the system bars so
    // the content stays clear of them.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(LocalAppPalette.current.bg)
                .systemBarsPadding(),
        ) {
            // Back/close dismisses the dialog, a tap hands only the food's name to onPick, and the
            // current selection is passed down to the chips.
            FoodLibraryContent(
                ui = ui,
                picking = true,
                onBack = onDismiss,
                onItemClick = { onPick(it.name) },
                selected = selected,
            )
        }
    }
}

/**
 * Shared body of both modes. picking switches the title, the nav icon and the test tag, and drops
 * the summary posts and watching rows.
 */
@Composable
fun FoodLibraryContent(
    ui: FoodLibraryUi,
    picking: Boolean,
    onBack: () -> Unit,
    onItemClick: (FoodItem) -> Unit,
    selected: String? = null,
) {
    val palette = LocalAppPalette.current
    // rememberSaveable keeps the filter, query and expanded categories across configuration
    // changes. expanded is a list of names that the chips callback replaces as a whole.
    var filter by rememberSaveable { mutableStateOf(FoodFilter.All) }
    var query by rememberSaveable { mutableStateOf("") }
    var expanded by rememberSaveable { mutableStateOf(emptyList<String>()) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag(if (picking) "screen_food_picker" else "screen_food_library"),
    ) {
        PageBar(
            stringResource(if (picking) R.string.food_pick_title else R.string.food_library_title),
            if (picking) PageNav.Close else PageNav.Back,
            onBack,
            "action_food_back",
            subtitle = ui.baby?.nickName,
        )
        // The page bar is drawn before the library has loaded; while library is null, the return
        // skips the rest of the column.
        val library = ui.library ?: return@Column
        // Recomputed on each recomposition from the current library, filter and query, so typing
        // or switching tabs regroups at once.
        val groups = library.visibleGroups(filter, query)
        // 未筛选且未搜索时按完整浏览方式展示
        val showAll = filter == FoodFilter.All && query.isBlank()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 24.dp),
        ) {
            // In picking mode the list starts directly at the filter tabs.
            if (!picking) {
                item { FoodPosts(library) }
                // The "watch_" prefix keeps these keys apart from the "head_" and "chips_" keys.
                // Each watching name must still be unique, because LazyColumn needs distinct keys.
                library.watching.forEachIndexed { index, food ->
                    item(key = "watch_${food.name}") {
                        FoodWatchRow(food, index, onItemClick)
                    }
                }
            }
            item { FoodFilterTabs(filter, onSelect = { filter = it }) }
            item { FoodSearchField(query, onQueryChange = { query = it }, palette = palette) }
            item { FoodLegend() }
            // The empty message sits below the tabs and search field, so the user can still change
            // the filter or query to leave the empty state.
            if (groups.isEmpty()) {
                item { Text(stringResource(R.string.food_empty), color = palette.ink3) }
            }
            // Each group adds two keyed items, a header and its chips, so categories must be
            // distinct within groups.
            groups.forEach { group ->
                item(key = "head_${group.category}") { FoodGroupHead(group) }
                item(key = "chips_${group.category}") {
                    FoodGroupChips(group, showAll, expanded, { expanded = it }, selected, onItemClick)
                }
            }
        }
    }
}

@Composable
private fun FoodPosts(library: FoodLibrary) {
    // An empty unit string becomes null, so PostNumber gets no unit.
    val unit = stringResource(R.string.food_unit).ifEmpty { null }
    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The three notes share the row equally through weight(1f) and show the library's tried,
        // reacted and allergic counts.
        PostIt(PostTone.Green, stringResource(R.string.food_post_tried),
            modifier = Modifier.weight(1f)) {
            PostNumber(library.tried.toString(), unit, true, "text_food_tried")
        }
        PostIt(PostTone.Yellow, stringResource(R.string.food_post_reacted),
            modifier = Modifier.weight(1f)) {
            PostNumber(library.reacted.toString(), unit, true, "text_food_reacted")
        }
        PostIt(PostTone.Red, stringResource(R.string.food_post_allergy),
            modifier = Modifier.weight(1f)) {
            PostNumber(library.allergic.toString(), unit, true, "text_food_allergic")
        }
    }
}

/** 强度图例（与圆点填充/描边配合，每色彩 + 文字双编码）。单行放不下窄屏时折行，不横向滚动。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FoodLegend() {
    val p = LocalAppPalette.current
    val items = listOf(
        FoodStatus.Ok to R.string.food_level_none,
        FoodStatus.Mild to R.string.food_level_mild,
        FoodStatus.Clear to R.string.food_level_clear,
        FoodStatus.Allergy to R.string.food_level_allergy,
        FoodStatus.Untried to R.string.food_untried,
    )
    FlowRow(
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        items.forEach { (status, labelRes) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the legend, Allergy is always filled with the danger colour, whatever
                // foodStatusFill returns for it; other statuses use foodStatusFill.
                val fill = when (status) {
                    FoodStatus.Allergy -> p.danger
                    else -> foodStatusFill(status, p)
                }
                // A 10dp dot: the fill is drawn only when fill is non-null, then a 1.2dp circular
                // outline goes on top, so a status with no fill shows as a hollow ring.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .then(if (fill != null) Modifier.background(fill, CircleShape) else Modifier)
                        .border(
                            1.2.dp,
                            when (status) {
                                // Outline colours: danger for Allergy, the faint ink3 for Untried,
                                // and plain ink for every other status.
                                FoodStatus.Allergy -> p.danger
                                FoodStatus.Untried -> p.ink3
                                else -> p.ink
                            },
                            CircleShape,
                        ),
                )
                Text(stringResource(labelRes), color = p.ink2, fontSize = 12.5.sp)
            }
        }
    }
}

/** 大类组头：分类插画 + 胶带分类名 + 进度（已吃/该类总数）。 */
@Composable
internal fun FoodGroupHead(group: FoodGroup) {
    val p = LocalAppPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FoodCategoryIllustration(category = group.category, size = 30.dp)
        TapeLabel(
            text = stringResource(foodCategoryLabel(group.category)),
            tone = foodCategoryTape(group.category),
        )
        // The weighted spacer takes the leftover width, pushing the count to the row's end.
        Spacer(Modifier.weight(1f))
        // The count is formatted from eatenCount and total, e.g. 3 and 12 for a category where
        // three of twelve foods were eaten.
        Text(
            stringResource(R.string.food_group_count, group.eatenCount, group.total),
            style = scrapNumStyle(fontSize = 14.sp, color = p.ink2).copy(fontWeight = FontWeight.Normal),
        )
    }
}

/**
 * Maps a category key to its string resource. Any key outside these ten throws
 * IllegalStateException, so a group with a new category crashes its header until a case is added
 * here. The tape colours below instead fall back to Sage for any key they do not list.
 */
fun foodCategoryLabel(category: String) = when (category) {
    "egg" -> R.string.food_cat_egg
    "dairy" -> R.string.food_cat_dairy
    "nut" -> R.string.food_cat_nut
    "fruit" -> R.string.food_cat_fruit
    "veg" -> R.string.food_cat_veg
    "meat" -> R.string.food_cat_meat
    "seafood" -> R.string.food_cat_seafood
    "grain" -> R.string.food_cat_grain
    "bean" -> R.string.food_cat_bean
    "custom" -> R.string.food_cat_custom
    else -> error("未知食物分类: $category")
}

// 分类胶带配色：每个分类固定对应一种胶带色。
private fun foodCategoryTape(category: String) = when (category) {
    "egg", "nut", "grain" -> TapeTone.Mustard
    "meat", "fruit" -> TapeTone.Blush
    "dairy", "seafood" -> TapeTone.Indigo
    else -> TapeTone.Sage
}
