/*
 * Shows the baby's gender as plain text when read-only, and otherwise as a three-choice CirclePick
 * that writes the chosen value straight into the form state.
 */
package com.cyvador.bubbook.ui.babies

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.theme.AppPalette

@Composable
internal fun BabyGenderField(readOnly: Boolean, form: BabyEditFormState, p: AppPalette) {
    if (readOnly) {
        // The read-only text maps the raw value through genderTextRes, while the edit branch
        // clamps values outside 0..2; for example, a stored 5 shows the third option as selected,
        // but form.gender stays 5 until the user picks.
        Text(stringResource(form.gender.genderTextRes()), color = p.ink, fontSize = 18.sp)
    } else {
        // 0 男，1 女，其余为保密
        CirclePick(
            options = listOf(0, 1, 2),
            selected = form.gender.coerceIn(0, 2),
            onSelect = { form.gender = it },
            label = { i ->
                stringResource(when (i) {
                    0 -> R.string.babies_gender_boy
                    1 -> R.string.babies_gender_girl
                    else -> R.string.babies_gender_secret
                })
            },
            optionTestTag = { "action_baby_gender_$it" },
            spacing = 16.dp,
        )
    }
}
