/*
 * Shows a share-card preview for one tab of a ShareCardDeck, lets the user adjust options,
 * caption, photo and growth curve, and exports the card as a PNG to a chosen document or to
 * friends. ShareCardScreen owns all mutable state and passes values and callbacks down to the
 * stateless ShareCardContent. During an export, exportMode makes the card area draw
 * ShareCardExportRaster, which records into the shared posterLayer. capturePosterPngBytes then
 * waits two frames and snapshots that layer. The exporting flag blocks back, close and both export
 * buttons, so only one export runs at a time.
 */
package com.cyvador.bubbook.ui.share

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.takeCodePoints
import com.cyvador.bubbook.ui.components.AppOverlayToast
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.SketchDialogCard
import com.cyvador.bubbook.ui.components.sketch.SketchDialogWindow
import com.cyvador.bubbook.ui.components.sketch.SketchNoteSurface
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.TapeTabs
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.stats.GrowthChartArgs
import com.cyvador.bubbook.ui.stats.GrowthDisplayMode
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the screen state and turns each UI callback into a state change, an activity launch or a
 * coroutine on the composition scope.
 */
@Composable
fun ShareCardScreen(
    deck: ShareCardDeck,
    onClose: () -> Unit,
    initialState: ShareCardState? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val night = LocalAppPalette.current.night
    // Keyed on deck, so passing a different deck resets the tab to that deck's initialTab.
    var selectedTab by remember(deck) { mutableStateOf(deck.initialTab) }
    // Also keyed on deck only. When no initialState is given, night comes from the palette at
    // first composition, and later theme changes do not reach the card. growthMode falls back to
    // Both when the deck has no growth card.
    val stateHolder = remember(deck) {
        mutableStateOf(
            initialState ?: ShareCardState(
                cardNight = night,
                growthMode = deck.growth?.growthMode ?: GrowthDisplayMode.Both,
            ),
        )
    }
    var state by stateHolder
    // Kept as MutableState objects rather than delegated vars, because the suspend export helpers
    // receive them and set them across suspension points.
    val exportMode = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    var showCaptionDialog by remember { mutableStateOf(false) }
    var showPhotoOptions by remember { mutableStateOf(false) }
    // Setting the same string again while it shows does not change the state, so the 2-second
    // timer below is not restarted.
    val toastHolder = remember { mutableStateOf<String?>(null) }
    var toastMessage by toastHolder
    // PNG bytes waiting for the create-document result. They are set through onPhotoBytes during a
    // save to the album.
    val photoBytesHolder = remember { mutableStateOf<ByteArray?>(null) }
    var photoBytes by photoBytesHolder
    // One layer shared by the preview and the export raster. Whichever is composed records into it
    // on draw.
    val posterLayer = rememberGraphicsLayer()

    // While exporting, this screen consumes the system back press and ignores it.
    BackHandler { if (!exporting.value) onClose() }
    // Keyed on the message, so a new message cancels the previous delay and shows for a full 2
    // seconds before it clears.
    LaunchedEffect(toastMessage) {
        if (toastMessage != null) {
            delay(2_000L)
            toastMessage = null
        }
    }

    // A null uri means the picker was cancelled, and nothing changes.
    val pickPhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                loadSharePhoto(context, uri, stateHolder, toastHolder)
            }
        }
    }

    val createPngLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png")
    ) { uri ->
        val pending = photoBytes
        photoBytes = null
        if (uri != null && pending != null) {
            scope.launch {
                savePngDocument(
                    context = context,
                    uri = uri,
                    bytes = pending,
                    toastMessage = toastHolder,
                )
            }
        }
    }

    // onSelectTab switches only to available tabs and otherwise shows that tab's empty message.
    // onSaveCaption trims the text and keeps at most 40 characters: "  hi there  " becomes "hi
    // there".
    ShareCardContent(
        deck = deck,
        selectedTab = selectedTab,
        state = state,
        exportMode = exportMode.value,
        exporting = exporting.value,
        posterLayer = posterLayer,
        toast = toastMessage,
        showCaptionDialog = showCaptionDialog,
        showPhotoOptions = showPhotoOptions,
        onClose = { if (!exporting.value) onClose() },
        onSelectTab = {
            if (deck.isAvailable(it)) selectedTab = it else toastMessage =
                context.getString(shareEmptyTabMessageRes(it))
        },
        onSetCardNight = { state = state.copy(cardNight = it) },
        onToggleHideName = { state = state.copy(hideName = !state.hideName) },
        onToggleHideDiaper = { state = state.copy(hideDiaper = !state.hideDiaper) },
        onOpenCaptionDialog = { showCaptionDialog = true },
        onDismissCaptionDialog = { showCaptionDialog = false },
        onSaveCaption = { value ->
            state = state.copy(caption = value.trim().takeCodePoints(SHARE_CAPTION_MAX_CHARS))
            showCaptionDialog = false
        },
        onTapPhoto = {
            if (!state.hideName) {
                // Photo taps are ignored while hideName is on. The first tap opens the picker, and
                // once a photo is set, a tap opens the replace/remove dialog.
                if (state.photo == null) {
                    pickPhotoLauncher.launchPhotoPicker()
                } else {
                    showPhotoOptions = true
                }
            }
        },
        onDismissPhotoOptions = { showPhotoOptions = false },
        onReplacePhoto = {
            showPhotoOptions = false
            pickPhotoLauncher.launchPhotoPicker()
        },
        onRemovePhoto = {
            state = state.copy(photo = null)
            showPhotoOptions = false
        },
        onSelectGrowthMode = { mode ->
            val growth = deck.growth?.growth ?: error("没有成长卡却切换了曲线")
            if (growthModeHasData(growth, mode)) {
                // The mode changes only when that curve has data, as decided by growthModeHasData.
                state = state.copy(growthMode = mode)
            } else {
                // Otherwise a toast names the metric, using the same label resource as the chip.
                toastMessage = context.getString(
                    R.string.growth_empty_metric,
                    context.getString(growthModeLabelRes(mode)),
                )
            }
        },
        onSaveToAlbum = {
            if (!exporting.value) {
                // Set synchronously before launching, so a second tap in the same frame sees true
                // and is dropped.
                exporting.value = true
                scope.launch {
                    // Receives both exportMode and exporting. The launcher's result callback above
                    // writes whatever bytes were handed to onPhotoBytes.
                    exportShareCardPoster(
                        context = context,
                        createPngDocumentLauncher = createPngLauncher,
                        posterLayer = posterLayer,
                        exportMode = exportMode,
                        toastMessage = toastHolder,
                        pendingSaveBytes = photoBytesHolder,
                        exporting = exporting,
                    )
                }
            }
        },
        onSendToFriends = {
            if (!exporting.value) {
                // Same guard as saving: the flag is raised before the coroutine starts.
                exporting.value = true
                scope.launch {
                    sharePosterCard(
                        context = context,
                        posterLayer = posterLayer,
                        exportMode = exportMode,
                        toastMessage = toastHolder,
                        exporting = exporting,
                    )
                }
            }
        },
    )
}

/**
 * Restricts the system picker to images only.
 */
private fun ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>.launchPhotoPicker() {
    launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Renders the card at export density and returns it encoded as PNG. The steps must run in order:
 * switch modes, wait for frames, snapshot, encode.
 */
internal suspend fun capturePosterPngBytes(
    layer: GraphicsLayer,
    exportMode: MutableState<Boolean>,
): ByteArray {
    // Flipping this makes ShareCardContent compose ShareCardExportRaster, which records into layer
    // instead of the scaled preview.
    exportMode.value = true
    try {
        // Two frames are awaited: the first lets the mode change recompose, and the second lets
        // the raster draw into layer before it is read.
        withFrameNanos {}
        withFrameNanos {}
        val rawBitmap = layer.toImageBitmap().asAndroidBitmap()
        return try {
            // Conversion and PNG encoding run off the main thread. Only the snapshot itself is
            // taken on the calling dispatcher.
            withContext(Dispatchers.IO) {
                val bitmap = softwareShareCardBitmap(rawBitmap)
                try {
                    encodePngBytes(bitmap)
                } finally {
                    // softwareShareCardBitmap may return rawBitmap itself. Only a distinct copy is
                    // recycled here, so the outer finally does not recycle the same bitmap twice.
                    if (bitmap != rawBitmap) bitmap.recycle()
                }
            }
        } finally {
            rawBitmap.recycle()
        }
    } finally {
        // Restored even when capture or encoding throws or is cancelled, so the scaled preview
        // always comes back.
        exportMode.value = false
    }
}

/**
 * Draws the poster at export density and unscaled, while keeping the card box's layout size
 * unchanged.
 */
@Composable
private fun ShareCardExportRaster(
    payload: ShareCardPayload,
    state: ShareCardState,
    layer: GraphicsLayer?,
    onOpenCaptionDialog: () -> Unit,
    onTapPhoto: () -> Unit,
) {
    // 按导出密度排版海报，并把绘制内容录进 layer 供截图使用。
    Layout(
        content = {
            Box(
                Modifier
                    .testTag("share_card_export_raster")
                    .drawWithContent {
                        // The content is first recorded into the layer for the snapshot, then
                        // drawn normally so the raster stays visible on screen during export.
                        layer?.let { graphicsLayer -> graphicsLayer.record { this@drawWithContent.drawContent() } }
                        drawContent()
                    },
            ) {
                CompositionLocalProvider(LocalDensity provides Density(shareCardExportDensity())) {
                    ShareCardPoster(
                        payload = payload,
                        state = state,
                        exportMode = true,
                        onTapCaption = onOpenCaptionDialog,
                        onTapPhoto = onTapPhoto,
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(Constraints()) }
        // The child is measured with unbounded Constraints so the poster takes its full export
        // size. The layout still reports the parent's max size, and the child is placed at the
        // origin, so the surrounding card box does not grow.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}

/**
 * Stateless body of the screen. It throws when the deck has no payload for selectedTab, so callers
 * must only select tabs the deck can supply.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ShareCardContent(
    deck: ShareCardDeck,
    selectedTab: ShareCardTab,
    state: ShareCardState,
    exportMode: Boolean,
    exporting: Boolean,
    posterLayer: GraphicsLayer?,
    toast: String?,
    showCaptionDialog: Boolean,
    showPhotoOptions: Boolean,
    onClose: () -> Unit,
    onSelectTab: (ShareCardTab) -> Unit,
    onSetCardNight: (Boolean) -> Unit,
    onToggleHideName: () -> Unit,
    onToggleHideDiaper: () -> Unit,
    onOpenCaptionDialog: () -> Unit,
    onDismissCaptionDialog: () -> Unit,
    onSaveCaption: (String) -> Unit,
    onTapPhoto: () -> Unit,
    onDismissPhotoOptions: () -> Unit,
    onReplacePhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onSelectGrowthMode: (GrowthDisplayMode) -> Unit,
    onSaveToAlbum: () -> Unit,
    onSendToFriends: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val payload = deck.payloadFor(selectedTab)
        ?: error("当前分享卡缺少数据: $selectedTab")
    // Only Today and Growth cards offer the photo chip.
    val hasPhotoTarget = payload.kind == ShareCardKind.Today || payload.kind == ShareCardKind.Growth
    // The hide-diaper option is offered on every card except Growth.
    val canToggleHideDiaper = payload.kind != ShareCardKind.Growth

    Box(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .statusBarsPadding()
            .testTag("screen_share_card"),
    ) {
        // 整屏吃掉点击与无障碍树，背后的内容不可达。
        val dimInteractionSource = remember { MutableInteractionSource() }
        // Drawn before the Column, so it lies underneath. The page content still receives its own
        // taps, and only touches that miss it land here.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(interactionSource = dimInteractionSource, indication = null) {}
                .clearAndSetSemantics {},
        )
        Column(Modifier.fillMaxSize()) {
            PageBar(title = stringResource(R.string.share_card_title), nav = PageNav.Close, onNav = onClose, navTestTag = "action_share_close")
            ShareCardTabBar(deck = deck, tab = selectedTab, onSelect = onSelectTab)

            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The 24 dp matches the 12 dp horizontal padding below. The scale is the available
                // width over the 324 dp design width, clamped to 0.5..1. For example, a 300 dp
                // width gives 276/324 ≈ 0.85, so the card is about 276 × 368 dp. A 160 dp width
                // gives 0.42, which is clamped to 0.5, so the card is 162 × 216 dp.
                val availableWidth = maxWidth - 24.dp
                val cardScale = minOf(1f, (availableWidth / 324.dp).coerceAtLeast(0.5f))
                val cardWidth = 324.dp * cardScale
                val cardHeight = 432.dp * cardScale
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The box takes the scaled size because graphicsLayer scaling changes only
                    // drawing, not layout size.
                    Box(
                        Modifier.size(cardWidth, cardHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // In export mode the unscaled export raster replaces the preview inside
                        // the same box.
                        if (exportMode) {
                            ShareCardExportRaster(
                                payload = payload,
                                state = state,
                                layer = posterLayer,
                                onOpenCaptionDialog = onOpenCaptionDialog,
                                onTapPhoto = onTapPhoto,
                            )
                        } else {
                            Box(
                                Modifier
                                    .graphicsLayer {
                                        // Scaling from the top-left keeps the poster's corner at
                                        // the box origin, matching the box's TopStart alignment.
                                        transformOrigin = TransformOrigin(0f, 0f)
                                        scaleX = cardScale
                                        scaleY = cardScale
                                    }
                                    .then(
                                        if (posterLayer != null) {
                                            // Each preview draw is recorded into posterLayer, and
                                            // the screen shows the layer itself, so the layer
                                            // always holds the latest drawn preview.
                                            Modifier.drawWithContent {
                                                posterLayer.record { this@drawWithContent.drawContent() }
                                                drawLayer(posterLayer)
                                            }
                                        } else {
                                            Modifier
                                        },
                                    ),
                            ) {
                                ShareCardPoster(
                                    payload = payload,
                                    state = state,
                                    exportMode = false,
                                    onTapCaption = onOpenCaptionDialog,
                                    onTapPhoto = onTapPhoto,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Column(
                        Modifier.width(cardWidth),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Curve chips appear only on a Growth payload that carries growth args.
                        payload.growth?.takeIf { payload.kind == ShareCardKind.Growth }?.let { growth ->
                            GrowthCurveChips(
                                args = growth,
                                selected = state.growthMode,
                                onSelect = onSelectGrowthMode,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Wrapped in a FlowRow so the chips wrap to new lines on narrow cards.
                            ShareCardOptionChips(
                                state = state,
                                onSetCardNight = onSetCardNight,
                                onToggleHideName = onToggleHideName,
                                showHideDiaper = canToggleHideDiaper,
                                onToggleHideDiaper = onToggleHideDiaper,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The photo chip is hidden for kinds without a photo target, but the
                            // caption chip stays.
                            ShareCardChips(
                                state = state,
                                onOpenCaptionDialog = onOpenCaptionDialog,
                                supportsPhoto = hasPhotoTarget,
                                onTapPhoto = onTapPhoto,
                            ).run { invoke() }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }

            // Both actions are disabled during an export, and the primary label switches to the
            // exporting text.
            PaperFootBar(
                content = { TextAction(stringResource(R.string.share_save_album), onSaveToAlbum, testTag = "action_share_save", enabled = !exporting) },
                trailing = {
                    SketchPrimaryButton(
                        stringResource(if (exporting) R.string.share_exporting else R.string.share_send_friends),
                        onSendToFriends,
                        testTag = "action_share_send",
                        enabled = !exporting,
                    )
                },
            )
        }

        // Placed last in the Box so the toast draws above the page.
        AppOverlayToast(message = toast, tag = "toast_share_card")
    }

    // The dialogs are composed outside the Box and are shown only while their flags are set by
    // ShareCardScreen.
    if (showCaptionDialog) {
        ShareCaptionDialog(
            initialValue = state.caption,
            onDismiss = onDismissCaptionDialog,
            onConfirm = onSaveCaption,
        )
    }
    if (showPhotoOptions) {
        SharePhotoOptionsDialog(
            onDismiss = onDismissPhotoOptions,
            onReplace = onReplacePhoto,
            onRemove = onRemovePhoto,
        )
    }
}

/**
 * Every GrowthDisplayMode gets a chip. Modes without data are dimmed to 45% alpha but stay
 * clickable, and the caller answers those taps with a toast.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun GrowthCurveChips(
    args: GrowthChartArgs,
    selected: GrowthDisplayMode,
    onSelect: (GrowthDisplayMode) -> Unit,
) {
    val palette = LocalAppPalette.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.share_chip_curve_label),
            modifier = Modifier.padding(end = 8.dp),
            color = palette.ink3,
            fontSize = 12.sp,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            GrowthDisplayMode.entries.forEach { mode ->
                SketchChip(
                    text = stringResource(growthModeLabelRes(mode)),
                    selected = selected == mode,
                    onClick = { onSelect(mode) },
                    testTag = "chip_share_growth_${mode.name.lowercase()}",
                    modifier = if (growthModeHasData(args, mode)) Modifier else Modifier.alpha(0.45f),
                )
            }
        }
    }
}

/**
 * Shared by the chip labels and the empty-metric toast, so both always name a mode the same way.
 */
private fun growthModeLabelRes(mode: GrowthDisplayMode): Int = when (mode) {
    GrowthDisplayMode.Both -> R.string.stats_height_weight
    GrowthDisplayMode.Height -> R.string.stats_height
    GrowthDisplayMode.Weight -> R.string.stats_weight
    GrowthDisplayMode.Head -> R.string.stats_head
}

/**
 * The draft restarts from initialValue whenever the saved caption changes. Dismissing discards the
 * draft, and the raw draft goes to onConfirm, where the caller trims and caps it.
 */
@Composable
private fun ShareCaptionDialog(
    initialValue: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val palette = LocalAppPalette.current
    var draft by remember(initialValue) { mutableStateOf(initialValue) }
    SketchDialogWindow(onDismissRequest = onDismiss) {
        SketchNoteSurface {
            CaptionDraftContent(
                palette = palette,
                draft = draft,
                onDraftChange = { draft = it },
                onConfirm = onConfirm,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Both actions go to the caller, which closes the dialog itself by clearing showPhotoOptions.
 */
@Composable
private fun SharePhotoOptionsDialog(
    onDismiss: () -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
) {
    SketchDialogWindow(onDismissRequest = onDismiss) {
        SketchDialogCard(
            title = stringResource(R.string.share_photo_dialog_title),
            actions = { SharePhotoOptionsActions(onDismiss = onDismiss, onRemove = onRemove, onReplace = onReplace) },
        )
    }
}

@Composable
private fun ShareCardTabBar(
    deck: ShareCardDeck,
    tab: ShareCardTab,
    onSelect: (ShareCardTab) -> Unit,
) {
    // Labels, tags and the disabled mask are all built by index over this same list, so tabs[it]
    // maps a tapped index back to its tab.
    val tabs = deck.visibleTabs()
    val labels = tabs.map {
        when (it) {
            ShareCardTab.Today -> stringResource(R.string.share_tab_today)
            ShareCardTab.Week -> stringResource(R.string.share_tab_week)
            ShareCardTab.Month -> stringResource(R.string.share_tab_month)
            ShareCardTab.Growth -> stringResource(R.string.share_tab_growth)
            // A Custom tab must carry a label from the deck, otherwise this throws.
            ShareCardTab.Custom -> deck.customLabel ?: error("自选分段缺少标签")
        }
    }
    // A tab that is not among the visible tabs gives null, and then no tab is highlighted.
    val selectedIndex = tabs.indexOf(tab).takeIf { it >= 0 }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center,
    ) {
        TapeTabs(
            options = labels,
            selectedIndex = selectedIndex,
            onSelect = { onSelect(tabs[it]) },
            optionTestTag = { shareTabTestTag(tabs[it]) },
            dimmed = tabs.map { !deck.isAvailable(it) },
        )
    }
}

/**
 * The Custom tab has no message of its own and reuses the general share empty hint.
 */
private fun shareEmptyTabMessageRes(tab: ShareCardTab): Int = when (tab) {
    ShareCardTab.Today -> R.string.share_tab_empty_today
    ShareCardTab.Week -> R.string.share_tab_empty_week
    ShareCardTab.Month -> R.string.share_tab_empty_month
    ShareCardTab.Growth -> R.string.share_tab_empty_growth
    ShareCardTab.Custom -> R.string.share_empty_hint
}

/**
 * Fixed test tags, one per tab, used by TapeTabs for each tab it shows.
 */
private fun shareTabTestTag(tab: ShareCardTab): String = when (tab) {
    ShareCardTab.Today -> "tab_share_today"
    ShareCardTab.Week -> "tab_share_week"
    ShareCardTab.Month -> "tab_share_month"
    ShareCardTab.Growth -> "tab_share_growth"
    ShareCardTab.Custom -> "tab_share_custom"
}
