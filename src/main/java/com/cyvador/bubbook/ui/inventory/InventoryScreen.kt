/*
 * The inventory route: hero figures (milk bags, diaper days of cover, formula), four tape tabs
 * (milk, diapers, formula, other) and the list of the chosen tab. Milk lots are filtered by status
 * and grouped by location; diapers and formula have size and stage chips; formula shows opened
 * cans first, then unopened stock groups with an "open one can" action. Rows open the lot or supply
 * editor routes, and a swipe deletes a supply row or a whole formula batch. All state comes from
 * InventoryViewModel.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.DiaperPackLogic
import com.cyvador.bubbook.data.inventory.FormulaCanLogic
import com.cyvador.bubbook.data.inventory.FormulaExpiry
import com.cyvador.bubbook.data.inventory.FormulaStockGroup
import com.cyvador.bubbook.data.inventory.HouseholdSupplyItemEntity
import com.cyvador.bubbook.data.inventory.MilkExpiry
import com.cyvador.bubbook.data.inventory.MilkInventoryLogic
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkLocations
import com.cyvador.bubbook.data.inventory.MilkLotStatuses
import com.cyvador.bubbook.data.inventory.SupplyUnits
import com.cyvador.bubbook.data.inventory.diaperSizeChipKeys
import com.cyvador.bubbook.data.inventory.formatSupplyQty
import com.cyvador.bubbook.data.inventory.formulaStageChipKeys
import com.cyvador.bubbook.data.inventory.matchesDiaperSizeChip
import com.cyvador.bubbook.data.inventory.matchesFormulaStageChip
import com.cyvador.bubbook.ui.components.SwipeRevealAction
import com.cyvador.bubbook.ui.components.rememberSwipeCollapseEpoch
import com.cyvador.bubbook.ui.components.sketch.BigNumber
import com.cyvador.bubbook.ui.components.sketch.Illustration
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperRow
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.record.NumberInputDialog
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import java.time.Instant
import java.time.ZoneId

/** Milk status filters, in chip order. */
private val MILK_FILTERS = listOf(
    MilkLotStatuses.AVAILABLE,
    MilkLotStatuses.USED,
    MilkLotStatuses.EXPIRED,
    MilkLotStatuses.DISCARDED,
)

/**
 * The screen keeps only the fridge-days dialog flag in local state. The tab, the filters, the
 * lists and the toast all come from the view model, and every change goes back through it.
 */
@Composable
fun InventoryScreen(
    navController: NavHostController,
    viewModel: InventoryViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED.
    val ui by viewModel.uiState.collectAsStateWithLifecycle()
    val toast by viewModel.formulaOpenedToast.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    val copy = UiCopy.from(LocalContext.current)
    val listState = rememberLazyListState()
    // One epoch is shared by every swipe row, so scrolling the list collapses any row whose delete
    // action is open.
    val swipeEpoch = rememberSwipeCollapseEpoch(listState)
    var editFridgeDays by remember { mutableStateOf(false) }
    // A null id opens the lot editor for a new bag.
    val onOpenLot = { id: String? -> navController.navigate(Routes.inventoryLot(id)) }
    // The second argument presets the category (usedIn) for a new item. Existing items pass null
    // and keep their own category.
    val onOpenItem = { id: String?, usedIn: String? -> navController.navigate(Routes.inventoryItem(id, usedIn)) }
    // The add action follows the tab: a milk bag, or a supply item preset to the tab's category.
    val onAdd = {
        when (ui.tab) {
            InventoryTab.MILK -> onOpenLot(null)
            InventoryTab.DIAPER -> onOpenItem(null, "diaper")
            InventoryTab.FORMULA -> onOpenItem(null, "bottle_formula")
            InventoryTab.OTHER -> onOpenItem(null, "manual")
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .testTag("screen_inventory"),
    ) {
        // The add action is enabled only once a baby is loaded.
        PageBar(
            title = stringResource(R.string.inventory_title),
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_inventory_back",
            subtitle = ui.baby?.nickName,
            action = PageBarAction(stringResource(R.string.inventory_inbound), onAdd, ui.baby != null, "action_inventory_add"),
        )
        // The early return leaves the Column with just the page bar and this message. The toast,
        // the list and the fridge-days dialog are all skipped.
        if (ui.noBaby) {
            Text(
                stringResource(R.string.pocket_no_baby),
                modifier = Modifier.padding(horizontal = 22.dp),
                color = palette.ink2,
                fontSize = 15.sp,
            )
            return@Column
        }
        // 开罐后的短暂提示
        toast?.let {
            Text(it, modifier = Modifier.padding(horizontal = 20.dp).testTag("toast_inventory"), color = palette.ink2, fontSize = 13.sp)
        }
        // weight(1f) lets the list fill the height under the page bar and any toast.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The hero figures and tabs share a single item, so they scroll away together with the
            // list.
            item {
                InventoryHero(ui)
                Spacer(Modifier.height(12.dp))
                // Tab i maps to InventoryTab.entries[i] and back through ordinal, so the label
                // order must match the enum's order.
                TapeTabs(
                    options = listOf(
                        stringResource(R.string.inventory_milk),
                        stringResource(R.string.seed_diapers_label),
                        stringResource(R.string.inventory_segment_formula),
                        stringResource(R.string.inventory_other),
                    ),
                    selectedIndex = ui.tab.ordinal,
                    onSelect = { index -> viewModel.setTab(InventoryTab.entries[index]) },
                    optionTestTag = { index -> "action_inventory_tab_$index" },
                    modifier = Modifier.padding(horizontal = 20.dp),
                    fill = true,
                )
                Spacer(Modifier.height(8.dp))
            }
            // The error is shown as its own list item, under the tabs and above the tab content.
            ui.error?.let { msg ->
                item {
                    Text(msg, color = palette.danger, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp))
                }
            }
            when (ui.tab) {
                InventoryTab.MILK -> {
                    item {
                        FilterChips(ui.filter, viewModel::setFilter)
                        Spacer(Modifier.height(8.dp))
                    }
                    // The location header keys and the lot-id keys share one LazyColumn and must
                    // not repeat. A location that appears in two groups would produce a duplicate
                    // key.
                    ui.milkGroups.forEach { group ->
                        item(key = "loc_${group.location}") { SectionHead(group.location) }
                        items(group.lots, key = { it.id }) { lot ->
                            LotRow(lot, ui.now, copy) { onOpenLot(lot.id.toString()) }
                        }
                    }
                    // 冷藏天数：所有人可见，只有 owner 可改。
                    item {
                        // Everyone sees the fridge days. Only the owner gets a click handler to
                        // open the dialog, and for others onClick is null.
                        PaperRow(
                            title = stringResource(R.string.inventory_fridge_ttl),
                            testTag = "action_inventory_fridge_ttl",
                            modifier = Modifier.padding(horizontal = 20.dp),
                            subtitle = "${ui.fridgeTtlDays} ${stringResource(R.string.inventory_day_unit)}",
                            onClick = if (ui.isOwner) { { editFridgeDays = true } } else null,
                        )
                    }
                    item { InventoryReferenceNote(palette) }
                }
                InventoryTab.DIAPER -> {
                    item {
                        // The size chips are built from the sizes of all diapers, with null sizes
                        // dropped, so a chip stays visible even when the current filter hides its
                        // rows.
                        DiaperSizeChips(
                            ui.diaperSizeFilter,
                            diaperSizeChipKeys(ui.diapers.mapNotNull { it.size }),
                            viewModel::setDiaperSizeFilter,
                            "action_inventory_diaper_size",
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Each diaper row gets its entry from the diaperPacks map, or null when the
                    // map has none.
                    items(ui.diapers.filter { matchesDiaperSizeChip(it.size, ui.diaperSizeFilter) }, key = { it.id }) { item ->
                        SupplyRow(item, IllustrationKind.Diaper, { onOpenItem(item.id.toString(), null) }, { viewModel.softDeleteSupply(item.id) }, swipeEpoch, ui.diaperPacks[item.id])
                    }
                }
                InventoryTab.FORMULA -> {
                    // The stage filter is applied once here. Both the opened-can rows and the
                    // stock groups below are built from this same filtered list.
                    val formulas = ui.formulas.filter { matchesFormulaStageChip(it.size, ui.formulaStageFilter) }
                    item {
                        FormulaStageChips(
                            ui.formulaStageFilter,
                            formulaStageChipKeys(ui.formulas.mapNotNull { it.size }),
                            viewModel::setFormulaStageFilter,
                            "action_inventory_formula_stage",
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Passing openedNow switches SupplyRow to its opened-can content, with the
                    // opened date, the expiry and the expired colouring.
                    items(FormulaCanLogic.openedCans(formulas), key = { it.id }) { item ->
                        SupplyRow(item, IllustrationKind.Bottle, { onOpenItem(item.id.toString(), null) }, { viewModel.softDeleteSupply(item.id) }, swipeEpoch, openedNow = ui.now)
                    }
                    // The key and the open target both use items.first(), so every stock group
                    // must hold at least one item.
                    items(FormulaCanLogic.stockGroups(formulas), key = { "stock_${it.items.first().id}" }) { group ->
                        FormulaStockRow(
                            group = group,
                            onOpen = { onOpenItem(group.items.first().id.toString(), null) },
                            onDelete = { viewModel.softDeleteFormulaBatch(group) },
                            onOpenFormulaCan = { viewModel.openFormulaCan(group) },
                            swipeEpoch = swipeEpoch,
                        )
                    }
                }
                // The other tab has no chips and shows its items in the order the view model gives
                // them.
                InventoryTab.OTHER -> {
                    items(ui.others, key = { it.id }) { item ->
                        SupplyRow(item, IllustrationKind.Box, { onOpenItem(item.id.toString(), null) }, { viewModel.softDeleteSupply(item.id) }, swipeEpoch)
                    }
                }
            }
        }
        if (editFridgeDays) {
            // The range includes both ends, and the same bounds fill in the hint text.
            val range = MilkExpiry.FRIDGE_TTL_DAYS_MIN..MilkExpiry.FRIDGE_TTL_DAYS_MAX
            val hint = stringResource(R.string.fridge_ttl_hint, range.first, range.last)
            NumberInputDialog(
                title = stringResource(R.string.inventory_fridge_ttl),
                hint = hint,
                confirmText = stringResource(R.string.clock_confirm),
                onDismiss = { editFridgeDays = false },
                // Returns the range hint for a value outside it, or null once the days are handed on.
                onConfirm = { raw ->
                    val days = raw.trim().toIntOrNull()
                    if (days == null || days !in range) {
                        // An invalid entry returns the hint and leaves editFridgeDays unchanged,
                        // so the dialog stays open. For example, "abc" and a number outside the
                        // range both end here.
                        hint
                    } else {
                        // The input is trimmed before parsing, so " 3 " is read as 3 once it is in
                        // range.
                        viewModel.changeFridgeTtlDays(days)
                        editFridgeDays = false
                        // Returning null here means the entry was accepted and the dialog has
                        // already been closed.
                        null
                    }
                },
                initial = ui.fridgeTtlDays.toString(),
                suffix = stringResource(R.string.inventory_day_unit),
            )
        }
    }
}

/** 三个 hero 数字：母乳袋数、纸尿裤可用天数、奶粉克数。 */
@Composable
private fun InventoryHero(ui: InventoryUiState) {
    // The three figures split the row equally through weight(1f).
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BigNumber(ui.bagCount.toString(), stringResource(R.string.inventory_lot), "text_inventory_hero_bags", Modifier.weight(1f))
        // When days of cover are known, the figure shows days with the day unit. Otherwise it
        // falls back to the remaining diaper quantity with the piece unit.
        BigNumber(
            ui.diaperDays?.toString() ?: formatSupplyQty(ui.diaperQty),
            if (ui.diaperDays != null) stringResource(R.string.inventory_day_unit) else stringResource(R.string.inventory_unit_piece),
            "text_inventory_hero_diapers",
            Modifier.weight(1f),
        )
        // The formula figure is labelled with the formula's name rather than a unit.
        BigNumber(formatSupplyQty(ui.formulaHeroGrams), ui.formulaName, "text_inventory_hero_formula", Modifier.weight(1f))
    }
}

/** 母乳状态筛选 chip。 */
@Composable
private fun FilterChips(selected: String, onFilter: (String) -> Unit) {
    Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chips follow the order of MILK_FILTERS. A chip is marked selected when its status
        // key equals the current filter string.
        MILK_FILTERS.forEach { key ->
            SketchChip(filterChipLabel(key), selected == key, { onFilter(key) }, "action_inventory_filter_$key")
        }
    }
}

/** 存放位置分组头。 */
@Composable
private fun SectionHead(location: String) {
    // The location key is turned into its localized label through MilkLocations.label.
    TapeLabel(stringResource(MilkLocations.label(location)), Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp))
}

/** 一袋母乳：剩余毫升 + 到期提示，点开编辑。 */
@Composable
private fun LotRow(lot: MilkInventoryLotEntity, now: Long, copy: UiCopy, onClick: () -> Unit) {
    // The title shows remaining over original volume, such as 80 / 120 followed by the ml unit.
    PaperRow(
        title = "${lot.remainingMl} / ${lot.amountMl} ${stringResource(R.string.tonic_unit_ml)}",
        testTag = "item_inventory_lot_${lot.id}",
        modifier = Modifier.padding(horizontal = 20.dp),
        subtitle = if (lot.status == MilkLotStatuses.AVAILABLE) {
            // Only available lots show time until expiry. A used, expired or discarded lot shows
            // its status label instead.
            MilkInventoryLogic.remainingExpiryText(lot.expiresAt, now, copy)
        } else {
            stringResource(MilkLotStatuses.label(lot.status))
        },
        leading = { Illustration(IllustrationKind.Drop, 28.dp) },
        onClick = onClick,
    )
}

/** 一条用品：名称 + 余量（已开封奶粉另有开封日与到期日），左滑删除。 */
@Composable
private fun SupplyRow(
    item: HouseholdSupplyItemEntity,
    kind: IllustrationKind,
    onOpenEditor: () -> Unit,
    onRequestDelete: () -> Unit,
    swipeEpoch: Int,
    diaperPacks: Int? = null,
    openedNow: Long? = null,
) {
    // The formatted quantity and the unit label are joined with no separator. The unit label
    // depends on both the category (usedIn) and the stored unit.
    val qty = formatSupplyQty(item.remainingQty) + stringResource(SupplyUnits.labelFor(item.usedIn, item.unit))
    // A swipe reveals the trash action, which calls onRequestDelete. A tap on the row content
    // opens the editor.
    SwipeRevealAction(
        actionIcon = LucideIcons.Trash2,
        actionContentDescription = stringResource(R.string.swipe_delete),
        actionTestTag = "action_supply_swipe_delete_${item.id}",
        onTriggered = onRequestDelete,
        onContentClick = onOpenEditor,
        modifier = Modifier.fillMaxWidth(),
        collapseSignal = swipeEpoch,
    ) {
        // A null size is dropped from the title. When openedNow is set, the subtitle is null and
        // FormulaOpenedNote fills the content slot instead.
        PaperRow(
            title = listOfNotNull(item.name, item.size).joinToString(" · "),
            testTag = "item_supply_${item.id}",
            modifier = Modifier.padding(horizontal = 20.dp),
            subtitle = if (openedNow != null) null else listOfNotNull(
                qty,
                DiaperPackLogic.formatApproxPacks(item.remainingQty, diaperPacks)?.let { stringResource(R.string.supply_diaper_approx_packs, it) },
            ).joinToString(" · "),
            leading = { Illustration(kind, 28.dp) },
            content = if (openedNow != null) { { FormulaOpenedNote(item, qty, openedNow) } } else null,
        )
    }
}

/** 已开封奶粉的备注：余量、开封日、到期日；过期标红。 */
@Composable
private fun ColumnScope.FormulaOpenedNote(item: HouseholdSupplyItemEntity, qty: String, now: Long) {
    // A null expiry date drops the expiry part. It is also passed on as null to isExpired.
    val expiry = FormulaExpiry.expiryDate(item)
    val parts = listOfNotNull(
        qty,
        item.openedOn?.let { "${stringResource(R.string.inventory_opened_on)} $it" },
        expiry?.let { stringResource(R.string.supply_formula_expires_short, it.monthValue, it.dayOfMonth) },
    )
    // The current time is turned into a date in the device's default zone, so whether a can counts
    // as expired depends on the device time zone.
    val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
    // An empty can is flagged separately, when remainingQty is at or below zero, from the expired
    // flag.
    FormulaOpenedRowContent(parts, FormulaExpiry.isExpired(expiry, today), LocalAppPalette.current, item.remainingQty <= 0.0, item)
}

/** 一批未开封奶粉：罐数与总克数，可开一罐，左滑删整批。 */
@Composable
private fun FormulaStockRow(
    group: FormulaStockGroup,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onOpenFormulaCan: () -> Unit,
    swipeEpoch: Int,
) {
    // The swipe delete removes the whole batch at once through onDelete. Tapping the row opens the
    // group's first item.
    SwipeRevealAction(
        actionIcon = LucideIcons.Trash2,
        actionContentDescription = stringResource(R.string.swipe_delete),
        actionTestTag = "action_formula_stock_swipe_delete",
        onTriggered = onDelete,
        onContentClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        collapseSignal = swipeEpoch,
    ) {
        // The subtitle shows can count times grams per can, such as 3 × 800 g. The open-one-can
        // action appears only when the group says a can may be opened.
        PaperRow(
            title = listOfNotNull(group.name, formulaStageBadge(group.size)).joinToString(" · "),
            testTag = "item_formula_stock_${group.items.first().id}",
            modifier = Modifier.padding(horizontal = 20.dp),
            subtitle = "${group.canCount} × ${formatSupplyQty(group.perCanGrams)} g",
            leading = { Illustration(IllustrationKind.Bottle, 28.dp) },
            trailing = if (group.canOpen) {
                { TextAction(stringResource(R.string.supply_formula_open_can), onOpenFormulaCan, "action_formula_open_can") }
            } else null,
        )
    }
}
