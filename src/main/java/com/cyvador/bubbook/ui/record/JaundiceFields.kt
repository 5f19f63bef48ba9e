/*
 * Renders the jaundice record form: measurement time, method and unit chips, one large number
 * input with a ruler, and a list of body sites with their readings. All state is held by the
 * caller and passed in. Every edit is reported back through the callbacks. The parallel lists
 * names and values share indices, and activeIndex picks the single site that the number input and
 * ruler both write to. The current unit supplies the ruler's range, step and number of decimals
 * through JaundiceUnits.
 */
package com.cyvador.bubbook.ui.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.traces.JaundiceUnits
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.BigNumberSize
import com.cyvador.bubbook.ui.components.sketch.LinedField
import com.cyvador.bubbook.ui.components.sketch.RulerSpec
import com.cyvador.bubbook.ui.components.sketch.ScaleRuler
import com.cyvador.bubbook.ui.components.sketch.SketchChip
import com.cyvador.bubbook.ui.i18n.jaundiceSiteLabelRes
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// 黄疸：
//   ① 测量方式 经皮 / 血清，单位 mg/dL / μmol/L
//   ② 主拖棒 填正在选中的部位（点中哪个，下方就在填哪个）
//   ③ 点 ＋ 追加部位（前两个部位固定，追加的部位名字可改、可移除）
@Composable
fun JaundiceFields(
    method: String, unit: String,
    names: List<String>, values: List<String>,
    activeIndex: Int, time: Long, note: String, photoPath: String,
    onMethod: (String) -> Unit, onUnit: (String) -> Unit,
    onActive: (Int) -> Unit,
    onValue: (Int, Double?) -> Unit,
    onName: (Int, String) -> Unit,
    onAddSite: () -> Unit,
    onTimeClick: () -> Unit,
    onNoteChange: (String) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onRemoveSite: (Int) -> Unit = {}
) {
    // names 与 values 是并行数组，activeIndex 指向其中一项；错位时当场报错，带着违反的值。
    check(names.size == values.size) { "黄疸部位和数字对不上" }
    check(activeIndex in names.indices) { "黄疸正在填的部位超出: $activeIndex" }
    val p = LocalAppPalette.current

    // These three values are re-read from unit on every composition, so switching unit also
    // changes the ruler bounds, the tick step and how many decimals the input accepts.
    val unitRange = JaundiceUnits.range(unit)
    val unitStep = JaundiceUnits.step(unit)
    val unitDecimals = JaundiceUnits.decimals(unit)
    val activeName = names[activeIndex]
    // The label resolves in three steps: a localized resource for a known site name, then the raw
    // name, then the generic site-name string when the name is blank.
    val activeSiteLabel = jaundiceSiteLabelRes(activeName)?.let { stringResource(it) }
        ?: activeName.ifBlank { stringResource(R.string.form_jaundice_site_name) }
    // A blank reading becomes null, so the input and ruler see no value rather than an empty
    // string.
    val activeText = values[activeIndex].takeUnless { it.isBlank() }
    val measuredAtLabel = stringResource(R.string.form_measured_time)

    // 测量时间
    RecordHero(
        measuredAtLabel,
        {},
        Modifier.padding(top = 14.dp),
        onTimeClick,
        "field_record_time"
    ) {
        HeroTime(time, 34.sp)
    }

    LinedField(stringResource(R.string.form_jaundice_method)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored method values are the literals "skin" and "blood". Only the chip labels
            // are localized.
            SketchChip(stringResource(R.string.form_jaundice_skin), method == "skin", { onMethod("skin") }, "chip_jaundice_skin")
            SketchChip(stringResource(R.string.form_jaundice_blood), method == "blood", { onMethod("blood") }, "chip_jaundice_blood")
        }
    }

    LinedField(stringResource(R.string.form_jaundice_unit)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // For units, the literal text is the chip label, the value compared with unit, and the
            // value passed to onUnit.
            SketchChip("mg/dL", unit == "mg/dL", { onUnit("mg/dL") }, "chip_jaundice_mg")
            SketchChip("\u03bcmol/L", unit == "\u03bcmol/L", { onUnit("\u03bcmol/L") }, "chip_jaundice_umol")
        }
    }

    // The keyboard is chosen from the unit's decimals: 0 decimals gives a digits-only keyboard,
    // otherwise a decimal one.
    BigNumberField(
        activeText,
        unit,
        BigNumberSize.Large,
        if (unitDecimals == 0) KeyboardType.Number else KeyboardType.Decimal,
        { raw ->
            val cleaned = sanitizeMeasureText(raw, unitDecimals)
            // Clearing the field reports null, which removes the active site's reading instead of
            // leaving a stale number.
            if (cleaned.isEmpty()) {
                onValue(activeIndex, null)
            } else if (cleaned.last() != '.') {
                // 末尾还是小数点时先不写入，等用户把小数位填完
                cleaned.toDoubleOrNull()?.let { onValue(activeIndex, it) }
            }
            // The sanitized text is returned to BigNumberField, so a partial entry such as "4."
            // stays visible even though nothing was reported yet.
            cleaned
        },
        { raw ->
            onValue(activeIndex, sanitizeMeasureText(raw, unitDecimals).trimEnd('.').toDoubleOrNull())
        },
        "field_jaundice_value"
    )

    // This line names the site the big number currently belongs to, so switching rows visibly
    // retargets the input.
    Text(
        stringResource(R.string.form_jaundice_filling, activeSiteLabel),
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = p.ink3,
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center
    )

    ScaleRuler(
        activeText?.toDoubleOrNull(),
        activeText?.toDoubleOrNull() ?: unitRange.start,
        RulerSpec(
            unitRange.start,
            unitRange.endInclusive,
            unitStep,
            unitDecimals,
            0,
            JaundiceUnits.majorEvery(unit),
            8.dp
        ),
        { onValue(activeIndex, it) },
        "field_jaundice_ruler",
        stringResource(R.string.record_measure_ruler)
    )

    Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are drawn in list order, and each row's index is the key passed to onActive, onName
        // and onRemoveSite.
        names.forEachIndexed { index, name ->
            // 前两个部位固定，名字不可改也不可移除
            val fixed = index < 2
            val active = index == activeIndex
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (active) p.mustard.copy(alpha = if (p.night) 0.28f else 0.4f)
                        else Color.Transparent
                    )
                    .appClickable { onActive(index) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (fixed) {
                    // 固定部位显示本地化名称
                    val label = jaundiceSiteLabelRes(name)?.let { stringResource(it) } ?: name
                    Text(
                        label,
                        Modifier.weight(1f),
                        color = if (active) p.ink else p.ink2,
                        fontSize = 16.sp,
                        fontWeight = if (active) FontWeight.Medium else FontWeight.Normal
                    )
                } else {
                    LineInput(
                        name,
                        {
                            // Renaming a site first makes it active, so typing in an added site's
                            // name also moves the number input to that site.
                            onActive(index)
                            onName(index, it)
                        },
                        stringResource(R.string.form_jaundice_site_name),
                        "field_jaundice_name_$index",
                        true,
                        Modifier.weight(1f)
                    ) {
                        // The trailing callback activates the row too, so interacting with the
                        // name field alone is enough to select it.
                        onActive(index)
                    }
                }
                if (active) {
                    Text(stringResource(R.string.form_jaundice_filling_tag), color = p.ink3, fontSize = 12.sp)
                }
                // A site without a reading shows a dash. Readings are shown as stored text, not
                // reformatted.
                Text(values[index].ifBlank { "\u2014" }, color = p.ink, fontSize = 16.sp)
                Text(unit, color = p.ink3, fontSize = 12.sp)
                // Only added sites get a remove control. onRemoveSite defaults to a no-op, so the
                // control does nothing unless the caller supplies it.
                if (!fixed) {
                    val removeLabel = stringResource(R.string.form_jaundice_remove_site)
                    Text(
                        "\u2212",
                        Modifier
                            .appClickable { onRemoveSite(index) }
                            .testTag("action_jaundice_remove_$index")
                            .semantics { contentDescription = removeLabel },
                        color = p.coral,
                        fontSize = 22.sp
                    )
                }
            }
        }
    }

    // The add chip is never shown as selected. It only forwards the tap to onAddSite.
    SketchChip(
        stringResource(R.string.form_jaundice_add_site),
        false,
        onAddSite,
        "action_jaundice_add_site",
        Modifier.padding(top = 8.dp),
    )

    NoteLine(note, onNoteChange, stringResource(R.string.form_jaundice_note_hint))
    PhotoLine(photoPath, onPickPhoto, onRemovePhoto)

    // A centered hint closes the form, after the note and photo lines.
    Text(
        stringResource(R.string.form_jaundice_quiet),
        Modifier.fillMaxWidth().padding(top = 8.dp),
        color = p.ink3,
        fontSize = 12.5.sp,
        textAlign = TextAlign.Center
    )
}
