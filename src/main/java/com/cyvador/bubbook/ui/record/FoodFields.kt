/*
 * Draws the food record form: the time line, the food chips (presets, the baby's custom names and
 * recently eaten foods), the meal, acceptance and comfort chips, a note line and a photo line. It
 * keeps no state; every edit goes back out through a callback.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.FoodAcceptance
import com.cyvador.bubbook.data.traces.FoodComfort
import com.cyvador.bubbook.data.traces.FoodMeals
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.food.FoodLibraryUi
import com.cyvador.bubbook.ui.food.recentFoods
import com.cyvador.bubbook.ui.i18n.foodPresetLabelRes

@Composable
internal fun FoodFields(
    fridgeFoodBuckets: FoodLibraryUi,
    customNames: List<String>,
    foods: List<String>,
    meal: String,
    acceptance: String,
    comfort: String,
    timeMillis: Long,
    showTime: Boolean,
    note: String,
    photoPath: String,
    onToggleFood: (String) -> Unit,
    onAddFood: (String) -> Unit,
    onMealChanged: (String) -> Unit,
    onAcceptanceChanged: (String) -> Unit,
    onComfortChanged: (String) -> Unit,
    onAddFoodKind: () -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    TimeLine(stringResource(R.string.form_ate_time), timeMillis, onTimeClick, "field_record_time", showTrailing = showTime)
    // Presets first, then custom names, then recent foods and picked foods not listed yet.
    val recent = recentFoods(fridgeFoodBuckets.meals.orEmpty(), 8)
    val names = (FOOD_PRESETS + customNames + recent + foods).distinct()
    LinedField(label = stringResource(R.string.record_title_food)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            names.forEachIndexed { i, name ->
                SketchChip(
                    text = foodPresetLabelRes(name)?.let { stringResource(it) } ?: name,
                    selected = name in foods,
                    onClick = { onToggleFood(name) },
                    testTag = "chip_food_$i",
                )
            }
            SketchChip(
                text = stringResource(R.string.form_bath_new_tag),
                selected = false,
                onClick = onAddFoodKind,
                testTag = "action_food_add",
                add = true,
            )
        }
    }
    FoodChoiceRow(
        stringResource(R.string.food_meal_none),
        listOf(
            FoodMeals.MORNING to R.string.food_meal_morning,
            FoodMeals.NOON to R.string.food_meal_noon,
            FoodMeals.AFTERNOON to R.string.food_meal_afternoon,
            FoodMeals.EVENING to R.string.food_meal_evening,
        ),
        meal, onMealChanged, "chip_food_meal",
    )
    FoodChoiceRow(
        stringResource(R.string.food_acceptance_all),
        listOf(
            FoodAcceptance.ALL to R.string.food_acceptance_all,
            FoodAcceptance.SOME to R.string.food_acceptance_some,
            FoodAcceptance.TASTE to R.string.food_acceptance_taste,
            FoodAcceptance.REFUSED to R.string.food_acceptance_refused,
        ),
        acceptance, onAcceptanceChanged, "chip_food_acceptance",
    )
    FoodChoiceRow(
        stringResource(R.string.food_comfort_fine),
        listOf(
            FoodComfort.FINE to R.string.food_comfort_fine,
            FoodComfort.UNEASY to R.string.food_comfort_uneasy,
        ),
        comfort, onComfortChanged, "chip_food_comfort",
    )
    NoteLine(value = note, onValueChange = onNoteChange, placeholder = stringResource(R.string.form_optional_note))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}

/** One single-choice chip row; tapping the picked chip again clears it to "". */
@Composable
private fun FoodChoiceRow(
    label: String,
    options: List<Pair<String, Int>>,
    selected: String,
    onSelect: (String) -> Unit,
    tagPrefix: String,
) {
    LinedField(label = label) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (key, res) ->
                SketchChip(
                    text = stringResource(res),
                    selected = key == selected,
                    onClick = { onSelect(if (key == selected) "" else key) },
                    testTag = "${tagPrefix}_$key",
                )
            }
        }
    }
}
