/*
 * Shows the source note for the vaccine template that matches the baby's vaccine plan, in small
 * muted text at the end of a lazy list.
 */
package com.cyvador.bubbook.ui.vaccine

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.data.babies.BabyEntity
import com.cyvador.bubbook.data.vaccine.VaccineTemplates
import com.cyvador.bubbook.ui.theme.LocalAppPalette

internal class VaccineSourceItem(
    private val b: BabyEntity,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The template is looked up from b.vaccinePlan each time this composes. Its sourceRes is a
        // string resource id, which is resolved below.
        val src = VaccineTemplates.forPlan(b.vaccinePlan)
        // The 20 dp top padding sets the note apart from the content above it.
        Text(
            stringResource(src.sourceRes),
            color = LocalAppPalette.current.ink3,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(start = 4.dp, top = 20.dp, end = 4.dp),
        )
    }
}
