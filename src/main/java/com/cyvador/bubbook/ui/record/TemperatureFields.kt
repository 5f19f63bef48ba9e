/*
 * Renders the temperature entry form: a tappable measured-time header, a large decimal input, a
 * ruler from 34.0 to 43.0 in 0.1 steps, a range hint, then note and photo rows. The typed text,
 * the committed text and the ruler all report through onCelsiusChange after roundCelsius. The
 * caller therefore holds the single celsius state, and both the field and the ruler redraw from
 * it.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.RulerSpec
import com.cyvador.bubbook.ui.components.sketch.ScaleRuler
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
fun TemperatureFields(
    celsius: Double,
    time: Long,
    note: String,
    photoPath: String,
    onCelsiusChange: (Double) -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    val p = LocalAppPalette.current
    // Computed once so the number field and the ruler always show the same value.
    val rounded = roundCelsius(celsius)

    RecordHero(
        label = stringResource(R.string.form_measured_time),
        glyph = {},
        onClick = onTimeClick,
        testTag = "field_record_time",
        modifier = Modifier.padding(top = 14.dp),
    ) {
        HeroTime(time, 34.sp)
    }

    Box(Modifier.padding(top = 18.dp), contentAlignment = Alignment.TopStart) {
        // Each handler is remembered against onCelsiusChange, so it is rebuilt only when that
        // callback changes, not on every recomposition.
        BigNumberField(
            value = formatDecimal(rounded, 1),
            unit = "℃",
            size = BigNumberSize.Large,
            keyboardType = KeyboardType.Decimal,
            onInput = remember(onCelsiusChange) {
                { raw: String ->
                    val clean = sanitizeMeasureText(raw, 1)
                    val n = clean.toDoubleOrNull()
                    // An empty result parses to null, so last() is never reached on empty text.
                    // Text ending in '.', such as "37.", is held back so a half-typed decimal is
                    // not reported.
                    if (n != null && clean.last() != '.') {
                        // Uses the same 34.0 and 43.0 bounds as the RulerSpec below, so typed and
                        // dragged values share one range.
                        onCelsiusChange(roundCelsius(clampMeasure(n, 34.0, 43.0, 1)))
                    }
                    // The sanitized text goes back to BigNumberField whether or not a value was
                    // reported.
                    clean
                }
            },
            onCommit = remember(onCelsiusChange) {
                { raw: String ->
                    val trimmed = raw.trim()
                    if (trimmed.isNotEmpty() && trimmed != ".") {
                        trimmed.toDoubleOrNull()?.let {
                            onCelsiusChange(roundCelsius(clampMeasure(it, 34.0, 43.0, 1)))
                        }
                    }
                }
            },
            testTag = "field_temperature_celsius",
        )
    }
    // The drag callback only rounds and does not call clampMeasure, unlike both text paths.
    ScaleRuler(
        rounded,
        rounded,
        spec = RulerSpec(34.0, 43.0, 0.1, 1, 0, 10, 8.dp),
        onValueChange = remember(onCelsiusChange) {
            { value: Double -> onCelsiusChange(roundCelsius(value)) }
        },
        testTag = "field_temperature_ruler",
        contentDescription = stringResource(R.string.record_measure_ruler),
    )
    Text(
        stringResource(R.string.form_temp_range_note, stringResource(R.string.record_temp_range)),
        modifier = Modifier.fillMaxWidth(),
        color = p.ink3,
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center,
    )
    NoteLine(note, onNoteChange, stringResource(R.string.copy_e_g_underarm_before_fever_medicine))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)
}
