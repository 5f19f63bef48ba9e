/*
 * Draws the clickable header row for the completed section of a checklist list. A tap flips the
 * caller's doneOpen state, and that same state decides whether the peek text shows and which way
 * the chevron points. Because the row reads doneOpen.value, each toggle recomposes it. The done
 * list is read only for its size, which goes into the label.
 */
package com.cyvador.bubbook.ui.checklist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.components.sketch.FieldChevron
import com.cyvador.bubbook.ui.theme.AppPalette

internal class ChecklistBodyDoneSection(
    private val doneOpen: MutableState<Boolean>,
    private val done: List<ChecklistRowUi>,
    private val palette: AppPalette,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                        .appClickable { doneOpen.value = !doneOpen.value }
                        .padding(vertical = 8.dp)
                        .testTag("action_checklist_done_fold"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the label all leftover width, which pushes the peek text
                    // and chevron to the row's end.
                    Text(
                        text = stringResource(R.string.checklist_done_n, done.size),
                        modifier = Modifier.weight(1f),
                        color = palette.ink2,
                        fontSize = 15.sp,
                    )
                    // The peek hint shows only while the section is folded.
                    if (!doneOpen.value) {
                        Text(
                            text = stringResource(R.string.checklist_done_peek),
                            modifier = Modifier.padding(end = 4.dp),
                            color = palette.ink3,
                            fontSize = 13.sp,
                        )
                    }
                    // Rotate the chevron according to the fold state
                    Box(
                        modifier = Modifier.graphicsLayer {
                            // Folded gives 90 degrees and open gives -90, so the chevron turns
                            // half a circle on every tap.
                            rotationZ = if (doneOpen.value) -90f else 90f
                        },
                        contentAlignment = Alignment.TopStart,
                    ) { FieldChevron() }
                }
    }
}
