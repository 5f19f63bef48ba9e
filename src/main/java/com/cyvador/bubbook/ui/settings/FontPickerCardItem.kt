/*
 * Draws one font card per grid index: the card comes from items, its tape position from where it
 * sits in cards, and its badge from fontBadge using the active font, membership, downloads and
 * progress; a tap reports the card id to onPreview.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cyvador.bubbook.data.datastore.AppFontId
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppearanceStore
import com.cyvador.bubbook.data.datastore.resolveActiveFont
import com.cyvador.bubbook.ui.components.AppConfirmDialog
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.PaperFootBar
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.StampTone
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.sketchCard
import com.cyvador.bubbook.ui.navigation.Routes
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import kotlin.math.roundToInt

class FontPickerCardItem(
    private val items: List<FontCardInfo>,
    private val cards: List<FontCardInfo>,
    private val previewing: AppFontId,
    private val active: AppFontId,
    private val isMember: Boolean,
    private val downloaded: Set<AppFontId>,
    private val downloading: FontDownloadProgress?,
    private val onPreview: (AppFontId) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val card = items[index]
        // indexOf matches by equals, so a card at cards[3] gets tapeIndex 3 and a card absent from
        // cards gets -1.
        FontCard(
            card = card,
            tapeIndex = cards.indexOf(card),
            isPreviewing = card.id == previewing,
            badge = fontBadge(
                id = card.id,
                active = active,
                isMember = isMember,
                downloaded = downloaded,
                sizeBytes = card.sizeBytes,
                downloading = downloading,
            ),
            onClick = remember(onPreview, card) { { onPreview(card.id) } },
        )
    }
}

/*
 * The font picker: a grid of font cards (the two free fonts, then the member fonts of the bundled
 * catalog), a clear-downloads action, and a foot bar whose action follows fontFootState. Tapping a
 * card only previews it; the foot bar applies, downloads or leads to membership. The membership
 * check stays in fontBadge/fontFootState (MembershipAccess).
 */
@Composable
fun FontPickerScreen(navController: NavHostController, model: FontPickerViewModel = viewModel()) {
    val context = LocalContext.current
    val isMember = rememberIsMember()
    val choice by remember { AppearanceStore.choice(context) }
        .collectAsStateWithLifecycle(initialValue = remember { AppearanceStore.peekChoice(context) })
    val cache by model.cache.collectAsStateWithLifecycle()
    // The font really in effect, worked out as the theme and the settings row do.
    val active = resolveActiveFont(choice.fontId, isMember, isChinese = true, isDownloaded = choice.fontId in cache.downloaded)
    val downloading by model.downloading.collectAsStateWithLifecycle()
    val failed by model.failed.collectAsStateWithLifecycle()
    var previewing by rememberSaveable { mutableStateOf<AppFontId?>(null) }
    val shown = previewing ?: active
    val confirmClear = remember { mutableStateOf(false) }

    val sample = model.catalog.previewText.title
    val free = listOf(
        FontCardInfo(AppFontId.WenKai, stringResource(R.string.font_name_wenkai), "", sample, 0L),
        FontCardInfo(AppFontId.System, stringResource(R.string.font_name_system), "", sample, 0L),
    )
    val members = remember(model.catalog) {
        model.catalog.fonts.map { FontCardInfo(AppFontId.parse(it.id), it.name, it.tag, it.sample, it.sizeBytes) }
    }
    val cards = free + members
    val onPreview: (AppFontId) -> Unit = { previewing = it }
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

    Column(
        Modifier
            .fillMaxSize()
            .background(LocalAppPalette.current.bg)
            .testTag("screen_font_picker")
    ) {
        PageBar(
            title = stringResource(R.string.settings_font),
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_back",
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(span = full) { FontSectionLabel(stringResource(R.string.font_section_free), null, TapeTone.Sage) }
            items(
                count = free.size,
                key = FontPickerItemKey({ it.id.storedValue }, free),
                contentType = FontPickerItemContentType(FontPickerNullKey, free),
                itemContent = FontPickerCardItem(free, cards, shown, active, isMember, cache.downloaded, downloading, onPreview).let { item -> { index -> item.invoke(this, index) } },
            )
            item(span = full, content = FontPickerSectionHeader(members).let { header -> { header.invoke(this) } })
            items(
                count = members.size,
                key = FontPickerItemKey({ it.id.storedValue }, members),
                contentType = FontPickerItemContentType(FontPickerNullKey, members),
                itemContent = FontPickerCardItem(members, cards, shown, active, isMember, cache.downloaded, downloading, onPreview).let { item -> { index -> item.invoke(this, index) } },
            )
            if (cache.bytes > 0) {
                item(span = full, content = FontPickerClearDownloads(cache.bytes, downloading, confirmClear).let { clear -> { clear.invoke(this) } })
            }
        }
        if (failed != null) {
            Text(
                stringResource(R.string.font_download_failed),
                color = LocalAppPalette.current.danger,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp).testTag("font_download_failed"),
            )
        }
        val sizeBytes = cards.firstOrNull { it.id == shown }?.sizeBytes ?: 0L
        val foot = fontFootState(shown, active, isMember, cache.downloaded, sizeBytes, downloading)
        PaperFootBar {
            SketchPrimaryButton(
                text = when (foot) {
                    is FontFootState.InUse -> stringResource(R.string.font_action_in_use)
                    is FontFootState.Apply -> stringResource(R.string.font_action_apply)
                    is FontFootState.Download -> stringResource(R.string.font_action_download, formatFontMegabytes(foot.sizeBytes))
                    FontFootState.Subscribe -> stringResource(R.string.font_action_subscribe)
                    is FontFootState.Downloading -> stringResource(R.string.font_action_downloading, (foot.progress * 100).roundToInt())
                },
                onClick = {
                    when (foot) {
                        is FontFootState.Apply -> model.apply(foot.id)
                        is FontFootState.Download -> model.downloadAndApply(foot.id)
                        FontFootState.Subscribe -> navController.navigate(Routes.MEMBERSHIP)
                        is FontFootState.InUse, is FontFootState.Downloading -> Unit
                    }
                },
                testTag = "action_font_foot",
                enabled = foot !is FontFootState.InUse && foot !is FontFootState.Downloading,
            )
        }
    }

    if (confirmClear.value) {
        AppConfirmDialog(
            title = stringResource(R.string.font_clear_title),
            message = stringResource(R.string.font_clear_message),
            confirmText = stringResource(R.string.font_clear_confirm),
            confirmIsDanger = true,
            onConfirm = {
                confirmClear.value = false
                model.clearDownloads()
            },
            onDismiss = { confirmClear.value = false },
        )
    }
}

/** One font card: name, tag, the sample in the font's bundled preview face, and its badge. */
@Composable
fun FontCard(card: FontCardInfo, tapeIndex: Int, isPreviewing: Boolean, badge: FontBadge, onClick: () -> Unit) {
    val p = LocalAppPalette.current
    val context = LocalContext.current
    // The member fonts ship a small preview face named font_preview_<id>; the free ones use the app font.
    val family = remember(card.id) {
        val res = context.resources.getIdentifier("font_preview_${card.id.storedValue}", "font", context.packageName)
        if (res != 0) FontFamily(Font(res)) else null
    }
    Column(
        Modifier
            .fillMaxWidth()
            .rotate(if (tapeIndex % 2 == 0) -0.6f else 0.6f)
            .sketchCard(if (isPreviewing) p.surface2 else p.surface, if (isPreviewing) p.accent else p.ink2, 8.dp, 31 + tapeIndex)
            .appClickable(onClick = onClick)
            .padding(12.dp)
            .testTag("font_card_${card.id.storedValue}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(card.name, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        if (card.tag.isNotBlank()) Text(card.tag, color = p.ink3, fontSize = 12.sp)
        Text(card.sample, color = p.ink2, fontSize = 16.sp, fontFamily = family, maxLines = 2)
        val badgeText = when (badge) {
            FontBadge.None -> null
            FontBadge.Member -> stringResource(R.string.font_badge_member)
            is FontBadge.Downloading -> stringResource(R.string.font_badge_progress, (badge.progress * 100).roundToInt())
            is FontBadge.Size -> stringResource(R.string.font_badge_size, formatFontMegabytes(badge.bytes))
            FontBadge.Downloaded -> stringResource(R.string.font_badge_downloaded)
            FontBadge.InUse -> stringResource(R.string.font_badge_in_use)
        }
        if (badgeText != null) {
            Stamp(text = badgeText, tone = if (badge == FontBadge.InUse) StampTone.Sage else StampTone.Coral)
        }
    }
}
