/*
 * Drives SwipeRevealAction with a real left swipe, then clicks the button the swipe reveals and
 * checks that onTriggered ran. The row is 320 dp wide, and its content is a full-width text 56 dp
 * high, so the gesture has a fixed span to cross.
 */
package com.cyvador.bubbook.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.ui.theme.ComposableTest
import com.cyvador.bubbook.ui.theme.setStillContent
import com.cyvador.bubbook.ui.theme.LucideIcons
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeRevealTest : ComposableTest() {
    @Test
    fun swipingLeftRevealsTheAction() {
        // Set only by onTriggered, and checked after the revealed button is clicked.
        var deleted = false
        rule.setStillContent {
            SwipeRevealAction(
                actionIcon = LucideIcons.Trash2,
                actionContentDescription = "Delete",
                actionTestTag = "row",
                onTriggered = { deleted = true },
                onContentClick = {},
                modifier = Modifier.width(320.dp),
            ) { Text("Item", Modifier.fillMaxWidth().height(56.dp)) }
        }
        // The drag starts 4 px inside the right edge and ends 4 px inside the left edge, so it
        // crosses almost the whole row without leaving its bounds.
        rule.onNodeWithTag("row").performTouchInput { swipeLeft(startX = right - 4f, endX = left + 4f) }
        // Lets recomposition and any settling after the swipe finish before the button is looked
        // up.
        rule.waitForIdle()
        // The lookup relies on the revealed button's tag being actionTestTag with "_button" added.
        rule.onNodeWithTag("row_button").performClick()
        assertTrue(deleted)
    }
}
