/*
 * Builds the shared Glance pieces for the home-screen widgets: tap actions that open the app,
 * sticker-style surfaces, buttons, pills, headers and the bodies of the confirm and pending
 * states. Most visuals go through StickerBox, which stacks an optional offset shadow box under a
 * rim box that frames a fill box. The other pieces pick their fill, rim, radius, border and shadow
 * from LocalWidgetGlanceTheme and pass them in. Every composable here reads that composition
 * local, so they must be composed under a provider of it. WidgetConfirmBody and WidgetPendingBody
 * both route their summary and buttons through WidgetSplit, which lays them out as a row or a
 * column.
 */
package com.cyvador.bubbook.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.cyvador.bubbook.MainActivity
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.IllustrationKind
import com.cyvador.bubbook.ui.components.sketch.illustrationBitmap
import com.cyvador.bubbook.ui.i18n.diaperTypeLabelRes

/**
 * Tap action for a widget: a plain app launch when [configured] is false,
 * the configure screen when no baby is set, otherwise the record screen for
 * [kind] with the widget extras.
 */
@Composable
internal fun widgetOpenApp(
    configured: Boolean,
    babyId: String?,
    appWidgetId: Int,
    kind: String,
    prefillBottle: Boolean = false,
    bottleMl: Int? = null,
    stockShort: Boolean = false,
): Action =
    if (!configured) {
        // With no configuration the tap launches the main activity without any extras.
        actionStartActivity<MainActivity>()
    } else if (babyId == null) {
        // Passes the widget's id under the "appWidgetId" key, so the configure screen can tell
        // which widget it is setting up.
        actionStartActivity<WidgetConfigureActivity>(
            actionParametersOf(ActionParameters.Key<Int>("appWidgetId") to appWidgetId),
        )
    } else {
        // The record extras are collected into a list first because the optional ones are added
        // only when set. The list is then spread into the vararg actionParametersOf.
        actionStartActivity<MainActivity>(
            actionParametersOf(
                *buildList<ActionParameters.Pair<out Any>> {
                    add(ActionParameters.Key<String>("open_record") to kind)
                    add(ActionParameters.Key<String>("widget_baby_id") to babyId)
                    // The prefill flag is sent as the String "1", while the stock flag below is
                    // sent as Boolean true. Because each key is typed, the receiver must read each
                    // extra with the same type.
                    if (prefillBottle) add(ActionParameters.Key<String>("widget_prefill_bottle") to "1")
                    // The bottle amount is sent whenever it is non-null, so a value of 0 is still
                    // sent.
                    if (bottleMl != null) add(ActionParameters.Key<Int>("widget_bottle_ml") to bottleMl)
                    if (stockShort) add(ActionParameters.Key<Boolean>("widget_stock_short") to true)
                }.toTypedArray(),
            ),
        )
    }

/**
 * A sticker: a filled rounded face with a [rim] border and, when [shadow] is
 * above zero, a hard shadow offset down-right beneath it. The shadow is a box
 * inset from the top-left under the face, which is inset by the same amount
 * from the bottom-right.
 */
@Composable
private fun StickerBox(
    modifier: GlanceModifier,
    fill: Color,
    rim: Color,
    radius: Dp,
    border: Dp,
    shadow: Dp,
    shadowColor: Color,
    alignment: Alignment = Alignment.TopStart,
    content: @Composable () -> Unit,
) {
    // Box draws its children in order, each on top of the last. The shadow is drawn first, and the
    // face drawn after it covers all of it except the offset strip.
    Box(modifier = modifier) {
        // With a zero shadow no shadow box is drawn, and the face's zero padding lets it fill the
        // whole area.
        if (shadow > 0.dp) {
            // Worked example: a 40dp square with a 2dp shadow. The shadow covers 2..40 on both
            // axes, and the face covers 0..38. That leaves a 2dp band of shadow showing along the
            // right and bottom edges.
            Box(modifier = GlanceModifier.fillMaxSize().padding(top = shadow, start = shadow)) {
                Box(modifier = GlanceModifier.fillMaxSize().cornerRadius(radius).background(shadowColor)) {}
            }
        }
        // This is the face, drawn over the shadow. Its bottom and end padding equal the shadow, so
        // the face never covers the offset strip.
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(bottom = shadow, end = shadow),
        ) {
            // The rim is the outer background; the border padding frames the fill.
            Box(
                modifier = GlanceModifier.fillMaxSize().cornerRadius(radius).background(rim).padding(border),
            ) {
                // The inner corners use radius minus border so the fill's curve follows the rim's
                // curve. For example, a 22dp radius with a 1.5dp border gives a 20.5dp inner
                // radius.
                Box(
                    modifier = GlanceModifier.fillMaxSize().cornerRadius(radius - border).background(fill),
                    contentAlignment = alignment,
                ) { content() }
            }
        }
    }
}

/**
 * A single widget surface drawn as a sticker panel. [dense] picks the smaller
 * radius (14dp vs 22dp), shadow (1dp vs 3dp) and default padding; the state
 * flags pick the fill and rim colors. Its content fills the whole card.
 */
@Composable
fun WidgetCard(
    live: Boolean = false,
    confirm: Boolean = false,
    pending: Boolean = false,
    dense: Boolean = false,
    contentPadding: Dp = if (dense) 6.dp else 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card's colors all come from the widget theme in the composition.
    val theme = LocalWidgetGlanceTheme.current
    // State priority is confirm, then pending, then live. If both confirm and live are true, the
    // fill is confirmBg.
    val fill = when {
        confirm -> theme.confirmBg
        pending -> theme.pendingBg
        live -> theme.live
        else -> theme.paper
    }
    // The rim uses the same priority as the fill, so the fill and rim always come from the same
    // state.
    val rim = when {
        confirm -> theme.confirmRim
        pending -> theme.pendingRim
        live -> theme.liveRim
        else -> theme.rim
    }
    // For a dense card, the sizes are a 14dp radius, 1.5dp border and 1dp shadow, giving a 12.5dp
    // inner radius. For a normal card they are 22dp, 1.5dp and 3dp.
    StickerBox(
        modifier = GlanceModifier.fillMaxSize(),
        fill = fill,
        rim = rim,
        radius = if (dense) 14.dp else 22.dp,
        border = 1.5.dp,
        shadow = if (dense) 1.dp else 3.dp,
        shadowColor = theme.hard,
        alignment = Alignment.TopStart,
    ) {
        // contentPadding defaults from dense (6dp or 10dp), but a caller can pass any value
        // whatever dense is.
        Column(modifier = GlanceModifier.fillMaxSize().padding(contentPadding)) {
            content()
        }
    }
}

/**
 * One two-kid combo panel as a flat sub-panel with a thin rim and no shadow.
 * [expanded] only changes its inner padding.
 */
@Composable
fun ComboSubCard(
    live: Boolean = false,
    confirm: Boolean = false,
    pending: Boolean = false,
    expanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike WidgetCard, the idle state here falls back to surface and subRim rather than paper
    // and rim.
    val theme = LocalWidgetGlanceTheme.current
    val fill = when {
        confirm -> theme.confirmBg
        pending -> theme.pendingBg
        live -> theme.live
        else -> theme.surface
    }
    val rim = when {
        confirm -> theme.confirmRim
        pending -> theme.pendingRim
        live -> theme.liveRim
        else -> theme.subRim
    }
    // The rim is the outer box's background; a 1dp padding frames the inner fill.
    Box(
        modifier = GlanceModifier.fillMaxSize().cornerRadius(14.dp).background(rim)
            .padding(1.dp),
    ) {
        // The 13dp inner radius is the outer 14dp minus the 1dp rim padding, so the corners nest.
        // Expanded uses 8dp horizontal and 5dp vertical padding; otherwise it uses 6dp on every
        // side.
        Column(
            modifier = GlanceModifier.fillMaxSize().cornerRadius(13.dp).background(fill)
                .padding(horizontal = if (expanded) 8.dp else 6.dp, vertical = if (expanded) 5.dp else 6.dp),
        ) { content() }
    }
}

/** Renders the correct surface for size tier and kid count. */
@Composable
fun WidgetSurface(
    combo: Boolean,
    expanded: Boolean = false,
    live: Boolean = false,
    confirm: Boolean = false,
    pending: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the combo path uses expanded. The single-kid path gets WidgetCard with its defaults, so
    // dense is false and the padding is 10dp.
    if (combo) {
        ComboSubCard(live = live, confirm = confirm, pending = pending, expanded = expanded, content = content)
    } else {
        WidgetCard(live = live, confirm = confirm, pending = pending, content = content)
    }
}

/** An illustration rendered as a Bitmap at [size], cached per kind, colors and pixel size. */
@Composable
fun WidgetIllustration(kind: IllustrationKind, live: Boolean, size: Dp) {
    val theme = LocalWidgetGlanceTheme.current
    val ctx = LocalContext.current
    // Dp is converted to whole pixels by truncation. For example, 20dp at density 2.75 gives 55px,
    // so the bitmap is drawn at the exact size shown.
    val px = (size.value * ctx.resources.displayMetrics.density).toInt()
    val fill = theme.illFill(kind, live)
    val line = theme.illLine(live)
    // The bitmap is rebuilt only when the kind, live flag, pixel size or either color changes.
    // Otherwise the same bitmap is reused across recompositions.
    val bmp = remember(kind, live, px, fill, line) { illustrationBitmap(kind, fill, line, px) }
    // A null content description leaves the illustration out of accessibility output; the title
    // text carries the meaning.
    Image(provider = ImageProvider(bmp), contentDescription = null, modifier = GlanceModifier.size(size))
}

/**
 * Widget title row with the illustration, the title on a tape pill and the
 * [small] label. [onTitle] sits on the pill when a [toggle] is present,
 * otherwise on the whole row.
 */
@Composable
fun WidgetHeader(
    kind: IllustrationKind,
    title: String,
    small: String,
    live: Boolean = false,
    onTitle: Action? = null,
    compact: Boolean = false,
    toggle: Action? = null,
    confirm: Boolean = false,
) {
    val theme = LocalWidgetGlanceTheme.current
    // onDark is true in both the live and confirm states. It selects the darker tape color and the
    // live variant of the illustration.
    val onDark = live || confirm
    // Confirm wins over live here, matching the priority WidgetCard uses for fill and rim.
    val nameColor = when {
        confirm -> theme.confirmInk
        live -> theme.onLive
        else -> theme.ink
    }
    // The pill is held in a lambda so the row below can place it between the illustration and the
    // flexible spacer.
    val tapePill = @Composable {
        Box(
            modifier = GlanceModifier
                .cornerRadius(3.dp)
                .background(if (onDark) theme.tapeLive else theme.tape)
                .padding(horizontal = if (compact) 3.dp else 4.dp, vertical = 1.dp)
                // The pill takes the title tap only when a toggle shares the row.
                .let { if (onTitle != null && toggle != null) it.clickable(onTitle) else it },
        ) {
            Text(
                text = title,
                style = TextStyle(
                    color = ColorProvider(nameColor),
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = FontWeight.Bold,
                ),
                maxLines = 1,
            )
        }
    }
    // A compact header without a toggle is centered; otherwise it starts at the left.
    Row(
        modifier = GlanceModifier.fillMaxWidth().height(if (compact) 19.dp else 22.dp)
            .let { if (onTitle != null && toggle == null) it.clickable(onTitle) else it },
        horizontalAlignment = if (compact && toggle == null) Alignment.CenterHorizontally else Alignment.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The illustration is passed onDark rather than live, so the confirm state also uses the
        // live drawing.
        WidgetIllustration(kind = kind, live = onDark, size = if (compact) 16.dp else 20.dp)
        Spacer(GlanceModifier.width(4.dp))
        tapePill()
        // The weighted spacer takes all leftover width, pushing the small label to the row's right
        // end.
        Spacer(GlanceModifier.defaultWeight())
        // With a toggle present there are two tap targets: the pill runs onTitle and this label
        // runs the toggle. Without a toggle, the whole row runs onTitle instead.
        Text(
            text = small,
            modifier = if (toggle != null) GlanceModifier.clickable(toggle) else GlanceModifier,
            style = TextStyle(
                color = ColorProvider(
                    when {
                        // Uses the same confirm-over-live order as nameColor, so the label and
                        // title always match.
                        confirm -> theme.confirmInk
                        live -> theme.onLive
                        else -> theme.ink
                    },
                ),
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/**
 * A widget button drawn as a pill sticker: half-height radius, ink rim and
 * offset hard shadow; the text size follows [height] and [small].
 */
@Composable
fun WidgetButton(
    text: String,
    onClick: Action,
    paper: Boolean = false,
    height: Dp = 42.dp,
    light: Boolean = false,
    small: Boolean = false,
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
) {
    val theme = LocalWidgetGlanceTheme.current
    // `small` scales all compact control type together.
    val textSize = when {
        // Worked values: small at 30dp gives 11.5sp, small at 36dp gives 12.5sp, non-small at 42dp
        // gives 15sp and non-small at 36dp gives 13.5sp.
        small && height < 34.dp -> 11.5.sp
        small -> 12.5.sp
        height >= 38.dp -> 15.sp
        else -> 13.5.sp
    }
    // Half the height: a full pill.
    val radius = height / 2

    // The height and click are added to the caller's modifier, so the whole sticker, including the
    // shadow strip, takes the tap. The fill priority is light, then paper, then accent. For
    // example, the default 42dp height gives a 21dp radius.
    StickerBox(
        modifier = modifier.height(height).clickable(onClick),
        fill = if (light) theme.confirmInk else if (paper) theme.surface else theme.accent,
        rim = theme.hard,
        radius = radius,
        border = if (small) 1.2.dp else 1.5.dp,
        shadow = if (small) 1.dp else 2.dp,
        shadowColor = theme.hard,
        alignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = ColorProvider(when {
                    // In the light style the text uses a fixed color instead of a theme color, set
                    // against the confirmInk fill.
                    light -> Color(0xFF2E2A26)
                    paper -> theme.ink
                    else -> theme.onAccent
                }),
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/** A round mini sticker button, 34dp by default. */
@Composable
fun WidgetMiniCircleButton(label: String, enabled: Boolean, onClick: Action, size: Dp = 34.dp) {
    val theme = LocalWidgetGlanceTheme.current
    // At 26dp or below the button counts as small, which gives 15sp text and a 1.2dp border. Above
    // that it uses 18sp and 1.4dp.
    val small = size <= 26.dp
    val textSize = if (small) 15.sp else 18.sp
    val button = GlanceModifier.size(size)
    // A disabled button gets no click, a paper fill, an ink3 rim and no shadow. With no shadow the
    // face fills the whole square and looks pressed flat.
    StickerBox(
        modifier = if (enabled) button.clickable(onClick) else button,
        fill = if (enabled) theme.surface else theme.paper,
        rim = if (enabled) theme.rim else theme.ink3,
        radius = size / 2,
        border = if (small) 1.2.dp else 1.4.dp,
        shadow = if (enabled) 1.dp else 0.dp,
        shadowColor = theme.hard,
        alignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = TextStyle(
                color = ColorProvider(if (enabled) theme.ink else theme.ink3),
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/** A choice pill; when [selected] it turns paper-filled with a thinner rim
 *  and no shadow. */
@Composable
fun WidgetChoicePill(
    text: String,
    onClick: Action,
    modifier: GlanceModifier = GlanceModifier,
    height: Dp = 36.dp,
    selected: Boolean = false,
) {
    val theme = LocalWidgetGlanceTheme.current
    // Only the selected pill shrinks its text: 11.5sp below 34dp, otherwise 12.5sp. Unselected
    // pills always use 13.5sp, whatever their height.
    val textSize = when {
        selected && height < 34.dp -> 11.5.sp
        selected -> 12.5.sp
        else -> 13.5.sp
    }
    // With no shadow when selected, the face takes the full height. An unselected pill gives up
    // 1dp at the bottom and end to its shadow.
    StickerBox(
        modifier = modifier.height(height).clickable(onClick),
        fill = if (selected) theme.paper else theme.surface,
        rim = theme.rim,
        radius = if (selected) 10.dp else 12.dp,
        border = if (selected) 1.1.dp else 1.3.dp,
        shadow = if (selected) 0.dp else 1.dp,
        shadowColor = theme.hard,
        alignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = TextStyle(
                color = ColorProvider(theme.ink),
                fontSize = textSize,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Body of a widget's confirm state: the logged summary and an Undo button,
 * side by side when [wide], stacked otherwise.
 */
@Composable
fun ColumnScope.WidgetConfirmBody(
    headline: String,
    detail: String,
    undoText: String,
    onUndo: Action,
    onOpen: Action,
    wide: Boolean = false,
    dense: Boolean = false,
) {
    val theme = LocalWidgetGlanceTheme.current
    // Wide and dense: a centered summary beside a narrow Undo.
    val stackWide = wide && dense
    // WidgetSplit chooses a row or a column from wide. This function only supplies the summary and
    // the Undo button.
    WidgetSplit(
        wide = wide,
        summary = {
            if (stackWide) {
                // Only this wide-and-dense branch makes the summary tappable, running onOpen
                // across the whole summary area.
                Column(
                    modifier = GlanceModifier.fillMaxSize().clickable(onOpen),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(headline, style = TextStyle(color = ColorProvider(theme.ink), fontSize = 15.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                    Spacer(GlanceModifier.height(2.dp))
                    Text(detail, style = TextStyle(color = ColorProvider(theme.ink2), fontSize = 12.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                }
            } else {
                // On a wide layout the text is left-aligned next to the button; when stacked it is
                // centered above it.
                Column(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
                ) {
                    // Dense shrinks the headline from 16sp to 13sp and the detail from 13sp to
                    // 11.5sp.
                    Text(headline, style = TextStyle(color = ColorProvider(theme.ink), fontSize = if (dense) 13.sp else 16.sp, fontWeight = FontWeight.Bold, textAlign = if (wide) TextAlign.Start else TextAlign.Center), maxLines = 1)
                    Text(detail, style = TextStyle(color = ColorProvider(theme.ink2), fontSize = if (dense) 11.5.sp else 13.sp, fontWeight = FontWeight.Bold, textAlign = if (wide) TextAlign.Start else TextAlign.Center), maxLines = 1)
                }
            }
        },
        actions = {
            WidgetButton(
                text = undoText,
                onClick = onUndo,
                paper = true,
                height = if (stackWide || !dense) 36.dp else 30.dp,
                light = true,
                small = dense,
                modifier = if (stackWide) GlanceModifier.width(74.dp)
                           else GlanceModifier.fillMaxWidth(),
            )
        },
    )
}

/**
 * Places [summary] and [actions] side by side when [wide]; otherwise the
 * summary sits in a weighted, centered column with the actions below it.
 */
@Composable
fun ColumnScope.WidgetSplit(
    wide: Boolean,
    summary: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    if (wide) {
        // The row takes the column's leftover height. The summary box is weighted so it gets
        // whatever width remains after the actions and the 6dp gap.
        Row(
            modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = GlanceModifier.defaultWeight()) { summary() }
            Spacer(GlanceModifier.width(6.dp))
            Box(contentAlignment = Alignment.CenterEnd) { actions() }
        }
    } else {
        // The weighted summary column fills the free height and centers its content. That pushes
        // the actions, which sit directly in the outer column at their natural height, to the
        // bottom.
        Column(
            modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            summary()
        }
        actions()
    }
}

/**
 * Body of a widget's pending quick-log state: a summary of the entry with
 * Confirm and Cancel buttons.
 */
@Composable
fun ColumnScope.WidgetPendingBody(
    state: WidgetPendingState,
    kind: String,
    wide: Boolean,
    dense: Boolean,
) {
    val theme = LocalWidgetGlanceTheme.current
    val stackWide = wide && dense
    // Both callbacks get the same kind and pending id, so Confirm and Cancel act on the same
    // pending entry.
    val params = actionParametersOf(
        widgetLogType to kind,
        widgetPendingId to state.id,
    )
    // A "bottle" kind requires state.ml; checkNotNull throws IllegalStateException if it is null.
    // Any other kind is shown as a diaper entry using state.type.
    val summaryText = if (kind == "bottle") {
        widgetString(R.string.widget_pending_bottle, checkNotNull(state.ml))
    } else {
        widgetString(
            R.string.widget_pending_diaper,
            widgetString(diaperTypeLabelRes(state.type)),
        )
    }
    // Confirm and Cancel heights are 34/34dp for wide and dense, 30/28dp for dense only, and
    // 36/34dp otherwise.
    val btnHeight = if (stackWide) 34.dp else if (dense) 30.dp else 36.dp
    val cancelHeight = if (stackWide) 34.dp else if (dense) 28.dp else 34.dp
    // The buttons are lambdas that take a modifier, so each layout branch below can set its own
    // widths.
    val confirmButton = @Composable { modifier: GlanceModifier ->
        WidgetButton(
            text = widgetString(if (wide || !dense) R.string.widget_confirm_full else R.string.widget_confirm),
            onClick = actionRunCallback<ConfirmWidgetLogAction>(params),
            paper = false,
            height = btnHeight,
            light = false,
            small = dense,
            modifier = modifier,
        )
    }
    // The cancel button uses the paper style against the accent-filled confirm, and sends the same
    // params.
    val cancelButton = @Composable { modifier: GlanceModifier ->
        WidgetButton(
            text = widgetString(R.string.widget_cancel),
            onClick = actionRunCallback<CancelWidgetLogAction>(params),
            paper = true,
            height = cancelHeight,
            light = false,
            small = dense,
            modifier = modifier,
        )
    }
    WidgetSplit(
        wide = wide,
        summary = {
            if (stackWide) {
                // The single-row summary is limited to one line, unlike the two-line text in the
                // other layouts.
                Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(summaryText, style = TextStyle(color = ColorProvider(theme.ink), fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start), maxLines = 1)
                }
            } else {
                // The summary may wrap onto a second line.
                Text(
                    text = summaryText,
                    style = TextStyle(
                        color = ColorProvider(theme.ink),
                        fontSize = if (dense) 12.sp else 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = if (wide) TextAlign.Start else TextAlign.Center,
                    ),
                    maxLines = 2,
                )
            }
        },
        actions = {
            if (stackWide) {
                // Side by side the buttons take 112 + 6 + 58 = 176dp next to the summary.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    confirmButton(GlanceModifier.width(112.dp))
                    Spacer(GlanceModifier.width(6.dp))
                    cancelButton(GlanceModifier.width(58.dp))
                }
            } else if (wide) {
                // On a wide but not dense layout the buttons stack in a fixed 120dp column with a
                // 10dp gap.
                Column(modifier = GlanceModifier.width(120.dp)) {
                    confirmButton(GlanceModifier.fillMaxWidth())
                    Spacer(GlanceModifier.height(10.dp))
                    cancelButton(GlanceModifier.fillMaxWidth())
                }
            } else {
                // In the narrow layout the buttons span the full width, with a 5dp gap when dense
                // and 8dp otherwise.
                Column(modifier = GlanceModifier.fillMaxWidth()) {
                    confirmButton(GlanceModifier.fillMaxWidth())
                    if (dense) Spacer(GlanceModifier.height(5.dp)) else Spacer(GlanceModifier.height(8.dp))
                    cancelButton(GlanceModifier.fillMaxWidth())
                }
            }
        },
    )
}

/**
 * A tappable sticker block showing a [side] label, its [clock] and an
 * [actionText] caption. [running] fills it with the accent color; [dense] uses a
 * 10dp radius and the sub rim, folds the action into the label line and drops
 * the action sticker. It never draws a shadow.
 */
@Composable
fun WidgetSideBlock(
    side: String,
    clock: String,
    actionText: String,
    running: Boolean,
    action: Action,
    horizontalPadding: Dp,
    modifier: GlanceModifier,
    sideSize: TextUnit = 22.sp,
    dense: Boolean = false,
) {
    val theme = LocalWidgetGlanceTheme.current
    // The block never has a shadow, so its face fills the whole modifier area. An active block
    // uses a 1.5dp hard rim; an inactive one uses a 1dp rim. For example, a small inactive block
    // has a 10dp radius and a 9dp inner radius.
    StickerBox(
        modifier = modifier.clickable(action),
        fill = if (running) theme.accent else theme.paper,
        rim = if (running) theme.hard else if (dense) theme.subRim else theme.ink3,
        radius = if (dense) 10.dp else 14.dp,
        border = if (running) 1.5.dp else 1.dp,
        shadow = 0.dp,
        shadowColor = theme.hard,
    ) {
        // Vertical padding depends on density: 3 dp when dense and 5 dp otherwise.
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(horizontal = horizontalPadding, vertical = if (dense) 3.dp else 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In dense mode the label joins side and action with a middle dot; otherwise only side
            // shows. It is bold only when both dense and running.
            Text(
                if (dense) "$side \u00b7 $actionText" else side,
                style = TextStyle(
                    color = ColorProvider(if (running) theme.onAccent else theme.ink2),
                    fontSize = if (dense) 9.5.sp else 12.sp,
                    fontWeight = if (dense && running) FontWeight.Bold else FontWeight.Normal,
                ),
                maxLines = 1,
            )
            // The clock column takes the height left after the label and the sticker.
            Column(
                modifier = GlanceModifier.defaultWeight().fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = clock,
                    style = TextStyle(
                        color = ColorProvider(if (running) theme.onAccent else theme.ink),
                        fontSize = sideSize,
                        fontWeight = if (dense) FontWeight.Bold else FontWeight.Medium,
                    ),
                    maxLines = 1,
                )
            }
            // Dense blocks leave out the action sticker; the action is in the label line.
            if (!dense) {
                StickerBox(
                    modifier = GlanceModifier.fillMaxWidth().height(32.dp),
                    fill = if (running) theme.surface else theme.paper,
                    rim = if (running) theme.hard else theme.rim,
                    radius = 16.dp,
                    border = 1.4.dp,
                    shadow = 0.dp,
                    shadowColor = theme.hard,
                    alignment = Alignment.Center,
                ) {
                    Text(actionText, style = TextStyle(color = ColorProvider(theme.ink), fontSize = 13.5.sp, fontWeight = FontWeight.Bold), maxLines = 1)
                }
            }
        }
    }
}

/** The message block shared by error/guidance states. */
@Composable
fun ColumnScope.WidgetStatusText(
    message: String,
    onClick: Action? = null,
    warning: Boolean = false,
) {
    val theme = LocalWidgetGlanceTheme.current
    // The block takes the column's remaining height. When onClick is given, that whole area, not
    // just the text, is the tap target.
    Column(
        modifier = GlanceModifier.defaultWeight().fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick) else it },
    ) {
        Spacer(GlanceModifier.height(8.dp))
        // With no maxLines set, the message can wrap over as many lines as the weighted space
        // allows.
        Text(
            message,
            style = TextStyle(
                color = ColorProvider(if (warning) theme.warnText else theme.ink),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}
