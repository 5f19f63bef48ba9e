/*
 * Builds one lazy list row from a watched food: a localized hint sentence filled with its label
 * and watch day, plus one action whose tap returns that same food through onItemClick.
 */
package com.cyvador.bubbook.ui.food

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.components.sketch.HintAction
import com.cyvador.bubbook.ui.components.sketch.HintBar
import com.cyvador.bubbook.ui.components.sketch.HintTone

// Mustard hint bar for a food under watch, with an action that opens it.
@Composable
internal fun FoodWatchRow(
    watched: FoodItem,
    index: Int,
    onItemClick: (FoodItem) -> Unit,
) {
    run {
        // watchDay is force-unwrapped, so this row must only be made for foods with a non-null
        // watchDay, or composition throws.
        val hintText = stringResource(
            R.string.food_watch_hint,
            watched.label,
            watched.watchDay!!,
        )
        // The first hint (index 0) gets 14.dp top padding and later ones 8.dp, and index keeps
        // both test tags unique, e.g. hint_food_watch_2.
        HintBar(
            text = hintText,
            testTag = "hint_food_watch_$index",
            modifier = Modifier.padding(top = if (index == 0) 14.dp else 8.dp),
            tone = HintTone.Mustard,
            trailing = {
                val actionText = stringResource(R.string.food_watch_action)
                HintAction(
                    text = actionText,
                    onClick = { onItemClick(watched) },
                    testTag = "action_food_watch_$index",
                )
            },
        )
    }
}
