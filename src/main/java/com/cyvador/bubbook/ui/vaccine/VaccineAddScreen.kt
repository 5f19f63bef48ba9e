/*
 * Builds the screen for adding a vaccine to the plan, with fields for the name, the dose number,
 * the total doses and a suggested date. Nearly all state lives in VaccineAddViewModel, and the UI
 * reads and writes its properties directly; only the picker's visibility is local. Saving goes
 * through viewModel.save, and the screen pops itself only from the callback passed to it. The date
 * picker sheet is drawn after the main column whenever showPicker is true.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.vaccine.formatVaccineMd
import com.cyvador.bubbook.ui.components.AppCalendarPickerSheet
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.PageBar
import com.cyvador.bubbook.ui.components.sketch.PageBarAction
import com.cyvador.bubbook.ui.components.sketch.PageNav
import com.cyvador.bubbook.ui.components.sketch.SketchStepper
import com.cyvador.bubbook.ui.i18n.rememberUiCopy
import com.cyvador.bubbook.ui.theme.LocalAppPalette
import java.time.LocalDate

@Composable
fun VaccineAddScreen(
    navController: NavHostController,
    viewModel: VaccineAddViewModel = viewModel(),
) {
    // Local flag that survives recomposition and decides whether the calendar sheet is shown; the
    // field row sets it and the sheet clears it.
    var showPicker by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(LocalAppPalette.current.bg).navigationBarsPadding()
    ) {
        val p = LocalAppPalette.current
        val copy = rememberUiCopy()

        // While viewModel.saving is true, the save action is relabelled and disabled, so a second
        // tap cannot start another save. Navigation back after saving happens only when save
        // invokes the lambda it was given.
        PageBar(
            title = stringResource(R.string.vaccine_add_title),
            nav = PageNav.Back,
            onNav = { navController.popBackStack() },
            navTestTag = "action_back",
            action = PageBarAction(
                text = stringResource(if (viewModel.saving) R.string.copy_joining else R.string.copy_add_to_plan),
                onClick = { viewModel.save { navController.popBackStack() } },
                enabled = !viewModel.saving,
                testTag = "action_vaccine_add_save",
            ),
        )

        // weight(1f) gives the scrolling form all the height left under the bar, so long content
        // scrolls instead of pushing past the navigation bar padding.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)) {
            // Any error from the view model is shown above the fields. Editing the name clears it,
            // so a stale message disappears as soon as the user types.
            viewModel.error?.let {
                Text(it, color = p.danger, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
            LinedField(label = stringResource(R.string.vaccine_custom_name)) {
                BasicTextField(
                    value = viewModel.name,
                    onValueChange = { viewModel.name = it; viewModel.error = null },
                    textStyle = TextStyle(color = p.ink, fontSize = 18.sp),
                    cursorBrush = SolidColor(p.accent),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box {
                            // The Box stacks the hint under the inner field, and the hint is drawn
                            // only while the name is empty.
                            if (viewModel.name.isEmpty()) Text(stringResource(R.string.copy_e_g_flu_vaccine), color = p.ink3, fontSize = 18.sp)
                            innerTextField()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("field_vaccine_name"),
                )
            }
            // The two steppers keep 1 ≤ doseNumber ≤ totalDoses ≤ 12 only by enabling and
            // disabling their buttons. For example, with dose 3 of 3, the dose increment and the
            // total decrement are both disabled.
            LinedField(label = stringResource(R.string.copy_dose_number)) {
                SketchStepper(
                    value = viewModel.doseNumber.toString(),
                    unitText = null,
                    onMinus = { viewModel.doseNumber -= 1 },
                    onPlus = { viewModel.doseNumber += 1 },
                    onValueClick = null,
                    testTagPrefix = "vaccine_dose",
                    enabledMinus = viewModel.doseNumber > 1,
                    enabledPlus = viewModel.doseNumber < viewModel.totalDoses,
                )
            }
            // The total cannot drop below the current dose number and is capped at 12.
            LinedField(label = stringResource(R.string.copy_total_doses)) {
                SketchStepper(
                    value = viewModel.totalDoses.toString(),
                    unitText = null,
                    onMinus = { viewModel.totalDoses -= 1 },
                    onPlus = { viewModel.totalDoses += 1 },
                    onValueClick = null,
                    testTagPrefix = "vaccine_total",
                    enabledMinus = viewModel.totalDoses > viewModel.doseNumber,
                    enabledPlus = viewModel.totalDoses < 12,
                )
            }
            LinedField(
                label = stringResource(R.string.copy_suggested_date),
                onClick = { showPicker = true },
                clickTag = "action_vaccine_add_date",
                trailing = { Text("›") },
            ) {
                // The stored recommendedYmd string is formatted for display with the current UI
                // copy.
                FieldValue(formatVaccineMd(viewModel.recommendedYmd, copy), numeric = true)
            }
        }
    }

    if (showPicker) {
        // A blank recommendedYmd preselects today as an ISO yyyy-MM-dd string. Selectable dates
        // run from 2000-01-01 to twelve years after today. Picking a date writes it back to the
        // view model and closes the sheet.
        AppCalendarPickerSheet(
            initial = viewModel.recommendedYmd.ifBlank { LocalDate.now().toString() },
            minDate = LocalDate.of(2000, 1, 1),
            maxDate = LocalDate.now().plusYears(12),
            onDismiss = { showPicker = false },
            onConfirm = {
                viewModel.recommendedYmd = it
                showPicker = false
            },
        )
    }
}
