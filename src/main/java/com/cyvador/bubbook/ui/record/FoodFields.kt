/*
 * Renders the solid-food record form: a row of food chips (presets, the baby's own names, recent
 * meal foods and whatever the record already holds), then the meal, how much was eaten and how the
 * baby felt afterwards, the time line, the note and the photo. It keeps no state of its own: every
 * value arrives as a parameter and every tap leaves through a callback.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.FoodAcceptance
import com.cyvador.bubbook.data.traces.FoodComfort
import com.cyvador.bubbook.data.traces.FoodMeals
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.components.sketch.TapeLabel
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.food.FoodLibraryUi
import com.cyvador.bubbook.ui.i18n.foodAcceptanceLabelRes
import com.cyvador.bubbook.ui.i18n.foodComfortLabelRes
import com.cyvador.bubbook.ui.i18n.foodMealLabelRes
import com.cyvador.bubbook.ui.i18n.foodTypeLabel
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * 辅食记录表单：吃了什么（多选 chip，最近几餐的食物也列出）、这顿、吃得怎样、吃完之后、
 * 时间、备注与照片。再点一次已选的「吃得怎样 / 吃完之后」会清空该项。
 */
@Composable
fun FoodFields(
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
    onSinglePicker: () -> Unit,
    onNoteChanged: (String) -> Unit,
    onPhotoPick: () -> Unit,
    onPhotoClear: () -> Unit,
) {
    val palette = LocalAppPalette.current
    val copy = rememberUiCopy()
    // 最近几餐吃过的食物，排在预置与自定义之后；记录里已有的名字最后补上。
    val recent = fridgeFoodBuckets.meals.orEmpty().map { it.first }
    val names = (FOOD_PRESETS + customNames + recent + foods).filter { it.isNotBlank() }.distinct()
    TapeLabel(
        text = stringResource(R.string.food_pick_title),
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
    FlowRow(
        modifier = Modifier.fillMaxWidth().paperRule(palette.line).padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        names.forEachIndexed { i, name ->
            val picked = name in foods
            SketchChip(
                text = foodTypeLabel(name, copy),
                selected = picked,
                // 最近吃过、还没选的食物用 onAddFood 加进来；其余一律切换。
                onClick = { if (!picked && name in recent) onAddFood(name) else onToggleFood(name) },
                testTag = "chip_food_$i",
            )
        }
        SketchChip(
            text = stringResource(R.string.record_add_name),
            selected = false,
            onClick = onAddFoodKind,
            testTag = "action_food_add",
            add = true,
        )
    }
    // 这顿：早上 / 中午 / 下午 / 晚上 / 不分餐。
    Box(Modifier.fillMaxWidth().paperRule(palette.line).padding(vertical = 10.dp)) {
        CirclePick(
            options = listOf(FoodMeals.MORNING, FoodMeals.NOON, FoodMeals.AFTERNOON, FoodMeals.EVENING, ""),
            selected = meal,
            onSelect = onMealChanged,
            label = { stringResource(foodMealLabelRes(it)) },
            optionTestTag = { "action_food_meal_${it.ifEmpty { "none" }}" },
        )
    }
    // 吃得怎样。
    Box(Modifier.fillMaxWidth().paperRule(palette.line).padding(vertical = 10.dp)) {
        CirclePick(
            options = listOf(FoodAcceptance.ALL, FoodAcceptance.SOME, FoodAcceptance.TASTE, FoodAcceptance.REFUSED),
            selected = acceptance,
            onSelect = { onAcceptanceChanged(if (it == acceptance) "" else it) },
            label = { stringResource(checkNotNull(foodAcceptanceLabelRes(it))) },
            optionTestTag = { "action_food_acceptance_$it" },
        )
    }
    // 吃完之后。
    LinedField(label = stringResource(R.string.food_level_title)) {
        CirclePick(
            options = listOf(FoodComfort.FINE, FoodComfort.UNEASY),
            selected = comfort,
            onSelect = { onComfortChanged(if (it == comfort) "" else it) },
            label = { stringResource(checkNotNull(foodComfortLabelRes(it))) },
            optionTestTag = { "action_food_comfort_$it" },
        )
    }
    // 时间未设（0）时显示"保存时自动填"；编辑中改过的时间在行尾带小钟。
    TimeLine(
        label = stringResource(R.string.form_custom_time),
        millis = timeMillis,
        onClick = onSinglePicker,
        testTag = "field_record_time",
        emptyText = stringResource(R.string.form_time_on_save),
        showTrailing = showTime,
    )
    NoteLine(value = note, onValueChange = onNoteChanged, placeholder = stringResource(R.string.food_note_hint))
    PhotoLine(photoPath = photoPath, onPick = onPhotoPick, onRemove = onPhotoClear)
}
