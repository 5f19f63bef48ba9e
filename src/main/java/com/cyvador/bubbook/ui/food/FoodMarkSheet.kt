/*
 * Shows a bottom sheet for recording how a food went: one level, any number of reactions, and a
 * short note. FoodMarkSheet owns the editable state and passes it down to the stateless
 * FoodMarkBody, whose callbacks send every edit back up to that state. The body draws a header,
 * then FoodFacts (the dates the food was first and last eaten and how many times), then level
 * swatches, reaction chips, the note line and a footer. Save and Clear each call the caller's
 * callback first and then dismiss the sheet. foodReactionLabel turns preset reaction strings into
 * string resources, and any other reaction is shown as typed.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.food.FOOD_REACTION_PRESETS
import com.cyvador.bubbook.ui.components.sketch.FoodCategoryIllustration
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.components.sketch.Stamp
import com.cyvador.bubbook.ui.components.sketch.Swatch
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.TapeTone
import com.cyvador.bubbook.ui.components.sketch.TextAction
import com.cyvador.bubbook.ui.components.sketch.SketchPrimaryButton
import com.cyvador.bubbook.ui.record.NoteLine
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import com.cyvador.bubbook.ui.theme.LucideIcons
import com.cyvador.bubbook.ui.theme.scrapNumStyle

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Bottom sheet for marking a food: a level, optional reactions and a short note.
 * Saving is only possible once a level is chosen.
 */
@Composable
fun FoodMarkSheet(
    item: FoodItem,
    onSave: (level: String, reactions: List<String>, note: String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The key is item.name, so opening the sheet for another food starts again from that food's
    // saved mark, while edits to the same food survive configuration changes. With no mark, level
    // starts as null.
    var level by rememberSaveable(item.name) { mutableStateOf(item.mark?.level) }
    // Reactions start as the mark's list, or an empty list when there is no mark.
    var reactions by rememberSaveable(item.name) {
        mutableStateOf(item.mark?.reactions().orEmpty())
    }
    // The note starts as the saved note, or an empty string.
    var note by rememberSaveable(item.name) { mutableStateOf(item.mark?.note.orEmpty()) }

    SketchSheet(true, onDismiss, "sheet_food_mark", null) {
        // Tapping the selected level again sets it back to null, which disables Save. A reaction
        // tap adds the reaction if absent and removes it if present. The note is cut to 200
        // characters, so a 250-character paste keeps the first 200. level!! relies on Save being
        // enabled only while level is non-null.
        FoodMarkBody(
            item = item,
            level = level,
            reactions = reactions,
            note = note,
            onLevel = { level = if (it == level) null else it },
            onReaction = { r -> reactions = if (r in reactions) reactions - r else reactions + r },
            onNote = { note = it.take(200) },
            onSave = {
                onSave(level!!, reactions, note)
                onDismiss()
            },
            onClear = {
                onClear()
                onDismiss()
            },
        )
    }
}

/**
 * Holds no state of its own: it draws whatever it receives and reports every tap through the
 * callbacks. The ColumnScope receiver is needed for weight on the scroll column.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.FoodMarkBody(
    item: FoodItem,
    level: String?,
    reactions: List<String>,
    note: String,
    onLevel: (String) -> Unit,
    onReaction: (String) -> Unit,
    onNote: (String) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
) {
    val p = LocalAppPalette.current
    // weight(1f, fill = false) lets the column stay as short as its content, but caps it at the
    // space the sheet has left, with scrolling beyond that.
    Column(
        Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // header — tilted category illustration, then name, stamp and details
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FoodCategoryIllustration(
                category = item.category,
                size = 56.dp,
                modifier = Modifier.graphicsLayer { rotationZ = -6f },
            )
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        item.label,
                        color = p.ink,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 30.sp,
                    )
                    // The allergen stamp sits beside the name only for foods flagged as allergens.
                    if (item.allergen) Stamp(stringResource(R.string.food_allergen_stamp))
                }
                // The subtitle always shows the category. The months text is added only when
                // months is above 6: months = 8 gives "category · months text", while months = 6
                // gives just the category.
                Text(
                    listOfNotNull(
                        stringResource(foodCategoryLabel(item.category)),
                        if (item.months > 6) stringResource(R.string.food_months, item.months) else null,
                    ).joinToString(" · "),
                    modifier = Modifier.padding(top = 3.dp),
                    color = p.ink2,
                    fontSize = 13.5.sp,
                )
            }
        }

        // eaten facts, or a hint when the food was never eaten
        FoodFacts(item)

        // level swatches
        TapeLabel(stringResource(R.string.food_level_title), Modifier.padding(top = 18.dp, bottom = 8.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each stored level key is paired with its label resource and fill colour. A swatch is
            // selected when its key equals level, and its test tag is built from the key, such as
            // swatch_food_level_mild.
            listOf(
                Triple("none", R.string.food_level_none, p.postGreen),
                Triple("mild", R.string.food_level_mild, p.postYellow),
                Triple("clear", R.string.food_level_clear, p.postPink),
                Triple("allergy", R.string.food_level_allergy, p.danger),
            ).forEach { (lv, labelRes, fill) ->
                Swatch(
                    color = fill,
                    checked = level == lv,
                    onClick = { onLevel(lv) },
                    label = stringResource(labelRes),
                    testTag = "swatch_food_level_$lv",
                )
            }
        }

        // reaction chips — presets plus any custom reactions already recorded
        TapeLabel(
            stringResource(R.string.food_reactions_title),
            Modifier.padding(top = 20.dp, bottom = 8.dp),
            aside = stringResource(R.string.food_reactions_aside),
            tone = TapeTone.Blush,
        )
        // Presets come first, followed by the recorded reactions. distinct() drops recorded
        // reactions that are already presets, so only custom ones are added after the presets. A
        // chip's test tag uses its index, so a custom chip's tag depends on how many presets come
        // before it.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            (FOOD_REACTION_PRESETS + reactions).distinct().forEachIndexed { i, r ->
                val label = foodReactionLabel(r)?.let { stringResource(it) } ?: r
                // A chip is selected when its string is in reactions. Its label comes from
                // foodReactionLabel when that gives a resource, and otherwise is the raw reaction
                // string.
                SketchChip(
                    text = label,
                    selected = r in reactions,
                    onClick = { onReaction(r) },
                    testTag = "chip_food_reaction_$i",
                )
            }
        }
        // note line
        Spacer(Modifier.height(6.dp))
        // Each keystroke goes through onNote, where the parent applies the 200-character limit.
        NoteLine(note, onNote, placeholder = stringResource(R.string.food_note_hint))

        // footer
        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clear is offered only when the food already has a saved mark.
            if (item.mark != null) {
                TextAction(stringResource(R.string.food_clear_mark), onClick = onClear, testTag = "action_food_clear")
            }
            // The flexible spacer keeps Save at the right edge, including when Clear is hidden.
            Spacer(Modifier.weight(1f))
            // Disabled until a level is chosen.
            SketchPrimaryButton(
                text = stringResource(R.string.action_save_spoken),
                onClick = onSave,
                testTag = "action_food_save",
                icon = LucideIcons.Check,
                enabled = level != null,
            )
        }
    }
}

/**
 * Shows the eaten summary for one food, or a single hint line when it has no eaten record.
 */
@Composable
private fun FoodFacts(item: FoodItem) {
    val p = LocalAppPalette.current
    val eaten = item.eaten
    // With no eaten record, the hint line is the only thing drawn, and the early return skips the
    // date formatting below.
    if (eaten == null) {
        Text(
            text = stringResource(R.string.food_never),
            modifier = Modifier.padding(start = 2.dp, top = 12.dp),
            color = p.ink2,
            fontSize = 14.sp,
        )
        return
    }
    // The pattern has month and day but no year, so 5 March shows as 3/5.
    val mono = DateTimeFormatter.ofPattern("M/d")
    // Converts epoch milliseconds to the device's default time zone before formatting, so the day
    // shown follows local midnight.
    fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(mono)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, top = 10.dp, end = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Each cell is a label resource, a value string and an optional unit resource. Only the
        // count has a unit, and the first and last cells use null for it.
        listOf(
            Triple(R.string.food_first, day(eaten.first), null),
            Triple(R.string.food_count, eaten.count.toString(), R.string.food_count_unit),
            Triple(R.string.food_last, day(eaten.last), null),
        ).forEachIndexed { _, (labelRes, value, unitRes) ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                Text(stringResource(labelRes), color = p.ink2, fontSize = 14.sp)
                Text(value, style = scrapNumStyle(22.sp, p.ink))
                // The unit text is added only for the count cell.
                if (unitRes != null) {
                    Text(stringResource(unitRes), color = p.ink2, fontSize = 14.sp)
                }
            }
        }
    }
}

/** Maps a stored reaction preset to its display string, or null for custom reactions. */
fun foodReactionLabel(raw: String): Int? = when (raw) {
    "便秘" -> R.string.food_reaction_constipation
    "吐了" -> R.string.food_reaction_vomit
    "拉肚子" -> R.string.food_reaction_diarrhea
    "红屁股" -> R.string.food_reaction_diaper_rash
    "起疹子" -> R.string.food_reaction_rash
    "嘴周发红" -> R.string.food_reaction_mouth
    else -> null
}
