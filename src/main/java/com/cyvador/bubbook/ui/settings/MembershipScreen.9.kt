/*
 * Renders a three-column membership comparison (benefit name, free plan, member plan) from string
 * resources. A list of FeatRow values is built first, optionally including a fonts row, and then
 * drawn beneath a header whose column weights match the body rows. Colours come from the palette
 * in LocalAppPalette.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.paperRule
import com.cyvador.bubbook.ui.theme.LocalAppPalette

// Draws the membership comparison table: a header row of plan labels
// followed by one row per benefit.
@Composable
private fun MembershipTable(showFonts: Boolean, modifier: Modifier = Modifier) {
    val p = LocalAppPalette.current
    // listOfNotNull drops the fonts entry when showFonts is false, and the filter then drops the
    // photo entry. That leaves 6 rows when showFonts is true and 5 when it is false.
    val rows = listOfNotNull(
        FeatRow(R.string.membership_row_sync, R.string.membership_row_sync_free, R.string.membership_row_sync_member),
        FeatRow(R.string.membership_row_babies, R.string.membership_row_babies_free, R.string.membership_row_babies_member),
        FeatRow(R.string.membership_row_family, R.string.membership_row_family_free, R.string.membership_row_family_member),
        FeatRow(R.string.membership_benefit_widgets, R.string.membership_row_none, R.string.membership_row_yes, true),
        if (showFonts) FeatRow(R.string.membership_row_fonts, R.string.membership_row_fonts_free, R.string.membership_row_fonts_member) else null,
        FeatRow(R.string.membership_benefit_soothe, R.string.membership_row_soothe_free, R.string.membership_row_soothe_member),
        FeatRow(R.string.membership_benefit_photo, R.string.membership_row_none, R.string.membership_row_yes, true)
    ).filter { it.name != R.string.membership_benefit_photo } // the photo benefit is not shown in the table

    Column(modifier = modifier.fillMaxWidth()) {
        // Header row
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            // This empty weighted box stands over the name column so the labels line up with body
            // rows, which use the same 1.2/1/1 weights. The name column gets 1.2/3.2 of the width,
            // which is 37.5%.
            Box(Modifier.weight(1.2f))
            Text(stringResource(R.string.membership_feat_free),
                modifier = Modifier.weight(1f), color = p.ink3, fontSize = 13.sp)
            Text(stringResource(R.string.membership_feat_member),
                modifier = Modifier.weight(1f), color = p.coral, fontSize = 13.sp)
        }
        // Each row is drawn with paperRule in the p.line colour before vertical padding is added.
        // Cells are top-aligned so that wrapped text in one column does not shift the others.
        rows.forEach { row ->
            Row(
                modifier = paperRule(Modifier.fillMaxWidth(), p.line).padding(vertical = 10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(row.name), modifier = Modifier.weight(1.2f), color = p.ink, fontSize = 14.5.sp)
                Text(stringResource(row.free), modifier = Modifier.weight(1f), color = p.ink3, fontSize = 14.5.sp)
                // Rows built with tick set to true (widgets and photo) show the member value in
                // coral, matching the member header. All other member values use ink, and every
                // member value is bold.
                Text(stringResource(row.member), modifier = Modifier.weight(1f),
                    color = if (row.tick) p.coral else p.ink, fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 20.sp)
            }
        }
    }
}
