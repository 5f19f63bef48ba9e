/*
 * Renders a stateless form for creating or editing a custom type: every field value comes in from
 * the caller and every edit goes back out through its paired callback, so the only state kept here
 * is the scroll position. The top bar holds Back and Save, and a scrolling column below it shows
 * an error line, the name field, an icon grid, colour swatches with a hue bar, a measure choice,
 * the tag title with its option list, and a delete action for existing types. Validation is left
 * to the caller, which reports problems back through errorText and optionError.
 */
package com.cyvador.bubbook.ui.custom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.custom.CustomTypeColors
import com.cyvador.bubbook.data.custom.CustomTypeIcons
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.Swatch
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.TextTone
import com.cyvador.bubbook.ui.theme.localAppPalette

/**
 * The parameters come in value/callback pairs such as name/onName and icon/onIcon. The caller must
 * feed each new value back in, or the edit will not appear on screen.
 */
@Composable
fun CustomTypeEditBody(
    isNew: Boolean,
    name: String,
    onName: (String) -> Unit,
    icon: String,
    onIcon: (String) -> Unit,
    color: String,
    onColor: (String) -> Unit,
    measure: String,
    onMeasure: (String) -> Unit,
    numberTitle: String,
    onNumberTitle: (String) -> Unit,
    numberUnit: String,
    onNumberUnit: (String) -> Unit,
    tagTitle: String,
    onTagTitle: (String) -> Unit,
    options: List<String>,
    onRemoveOption: (String) -> Unit,
    optionDraft: String,
    onOptionDraft: (String) -> Unit,
    onAddOption: () -> Unit,
    hasNote: Boolean,
    onHasNote: (Boolean) -> Unit,
    errorText: String?,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onAskDelete: () -> Unit,
    optionError: String? = null,
) {
    val palette = localAppPalette.current
    customColor(color)
    val scroll = rememberScrollState()
    // Scroll back to the top so a new error message is visible.
    LaunchedEffect(errorText) {
        // The effect is keyed on errorText, so it runs again only when the message changes.
        // Repeating the same message does not scroll again, and clearing it to null leaves the
        // scroll where it is.
        if (errorText != null) scroll.scrollTo(0)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .imePadding()
            .testTag("screen_custom_type_edit")
    ) {
        // The title depends on isNew. Save is always offered; its outcome comes back only through
        // errorText.
        PageBar(
            title = stringResource(if (isNew) R.string.custom_type_new else R.string.custom_type_edit),
            nav = PageNav.Back,
            onNav = onBack,
            tag = "action_back",
            action = PageBarAction(stringResource(R.string.action_save), onSave, true, "action_custom_type_save"),
        )
        // weight(1f) gives the scrolling column whatever height is left below the bar, so the bar
        // stays fixed while the fields scroll. The outer imePadding shrinks that space when the
        // keyboard opens.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
        ) {
            // The error sits at the very top of the scrolled content, which is why scrolling to 0
            // above is enough to reveal it.
            if (errorText != null) {
                Text(
                    errorText,
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = palette.danger,
                    fontSize = 13.sp
                )
            }
            LinedField(stringResource(R.string.custom_type_name)) {
                PlainField(name, onName, stringResource(R.string.custom_type_name_hint), "field_custom_type_name")
            }
            LinedField(stringResource(R.string.custom_type_icon), stacked = true) {
                // The soft tint is worked out once from the current colour and shared by every
                // icon well.
                val soft = customSoft(color, palette)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Icons are laid out in rows of six, with the last row holding the remainder;
                    // 20 icons give rows of 6, 6, 6 and 2. A well is marked selected only when its
                    // key equals icon exactly.
                    CustomTypeIcons.ALL.chunked(6).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            row.forEach { ic ->
                                IconWell(ic, color, icon == ic, soft, { onIcon(ic) }, "action_custom_icon_$ic")
                            }
                        }
                    }
                }
            }
            LinedField(stringResource(R.string.custom_type_color), stacked = true) {
                // Swatches come in rows of eight. A swatch shows as selected only when color
                // matches that preset string exactly.
                CustomTypeColors.ALL.chunked(8).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        row.forEach { c ->
                            Swatch(customColor(c), color == c, { onColor(c) }, "action_custom_color_$c", size = 24.dp)
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(R.string.custom_type_hue),
                        color = palette.ink3,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The hue bar writes through the same onColor as the swatches. A colour picked
                    // here may match no preset, and then no swatch is marked.
                    CustomHueBar(color, onColor)
                }
            }
            // The first value of each pair is the key stored in measure, and the second is its
            // label resource.
            val measures = listOf(
                "none" to R.string.custom_measure_none,
                "number" to R.string.custom_measure_number,
                "timer" to R.string.custom_measure_timer,
            )
            LinedField(stringResource(R.string.custom_type_measure)) {
                CirclePick(
                    measures.map { it.first },
                    measure,
                    onMeasure,
                    { key -> stringResource(measures.first { it.first == key }.second) },
                    { "action_custom_measure_$it" },
                    size = 14.dp
                )
            }
            // The number fields appear only for the "number" measure. Switching to another measure
            // hides them, but their values stay with the caller.
            if (measure == "number") {
                LinedField(stringResource(R.string.custom_number_title)) {
                    PlainField(numberTitle, onNumberTitle, "", "field_custom_number_title")
                }
                LinedField(stringResource(R.string.custom_number_unit)) {
                    PlainField(numberUnit, onNumberUnit, "", "field_custom_number_unit")
                }
            }
            LinedField(
                stringResource(R.string.custom_tag_title),
                stacked = true,
                hint = stringResource(R.string.custom_tag_hint),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlainField(tagTitle, onTagTitle, "", "field_custom_tag_title")
                    // Each option row passes the option's text to onRemoveOption and uses it in
                    // its test tag, so removal works by value rather than by position.
                    options.forEach { option ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(option, modifier = Modifier.weight(1f))
                            TextAction("×", { onRemoveOption(option) }, "action_custom_option_remove_$option")
                        }
                    }
                    PlainField(optionDraft, onOptionDraft, "", "field_custom_option_draft")
                    // onAddOption takes no argument, so the caller must read the pending text from
                    // its own optionDraft. Any rejection comes back as optionError just below.
                    TextAction("+", onAddOption, "action_custom_option_add")
                    if (optionError != null) {
                        Text(optionError, fontSize = 12.sp)
                    }
                }
            }
            // Delete is shown only when editing an existing type. It calls onAskDelete, and this
            // body removes nothing itself.
            if (!isNew) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    TextAction(
                        stringResource(R.string.custom_type_delete_action),
                        onAskDelete,
                        "action_custom_type_delete",
                        tone = TextTone.Danger
                    )
                }
            }
        }
    }
}
