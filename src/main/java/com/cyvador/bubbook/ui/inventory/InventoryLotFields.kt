/*
 * The milk lot form's value cells: calibrated remaining amount, storage location and the expiry
 * preview with its rule text.
 */
package com.cyvador.bubbook.ui.inventory

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.inventory.MilkInventoryLotEntity
import com.cyvador.bubbook.data.inventory.MilkLocations
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.CirclePick
import com.cyvador.bubbook.ui.components.sketch.FieldValue
import com.cyvador.bubbook.ui.i18n.UiCopy
import com.cyvador.bubbook.ui.theme.AppPalette
import com.cyvador.bubbook.ui.trash.formatTrashStamp

/** Remaining ml of a loaded lot; only a deducted, still active lot opens the calibrate dialog. */
@Composable
internal fun InventoryLotAdjustField(
    adjustableActive: Boolean,
    untouched: Boolean,
    model: InventoryLotViewModel,
    existing: MilkInventoryLotEntity,
    onClick: () -> Unit,
) {
    val text = "${model.remainingMl} / ${existing.amountMl} ${stringResource(R.string.tonic_unit_ml)}"
    Column(
        Modifier
            .then(if (adjustableActive) Modifier.appClickable(onClick = onClick) else Modifier)
            .testTag("field_inventory_lot_remaining"),
    ) {
        FieldValue(text = text, dim = !adjustableActive || untouched, numeric = true)
    }
}

/** Room / fridge / freezer pick; a terminal lot keeps its location. */
@Composable
internal fun InventoryLocationField(
    options: List<String>,
    model: InventoryLotViewModel,
    terminal: Boolean,
) {
    CirclePick(
        options = options,
        selected = model.location,
        onSelect = { if (!terminal) model.tryChangeLocation(it) },
        label = { stringResource(MilkLocations.label(it)) },
        optionTestTag = { "action_inventory_location_$it" },
    )
}

/** Expiry preview stamp above the rule that produced it. */
@Composable
internal fun InventoryLotExpiresField(
    expiresAt: Long,
    copy: UiCopy,
    palette: AppPalette,
    ruleText: String,
) {
    Column {
        FieldValue(text = formatTrashStamp(expiresAt, copy), numeric = true)
        Text(ruleText, color = palette.ink3, fontSize = 13.sp)
    }
}
