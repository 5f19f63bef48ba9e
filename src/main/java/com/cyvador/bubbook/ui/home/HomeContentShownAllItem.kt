/*
 * Produces the closing caption of the home list as a LazyItemScope item. It formats a string
 * resource with a total count and draws it centred, in the small label style and the palette's
 * ink3 colour.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.cyvador.bubbook.R
import com.cyvador.bubbook.ui.theme.AppPalette

/** 列表底部收尾文案，显示条目总数。 */
internal class HomeContentShownAllItem(
    private val total: Int,
    private val p: AppPalette,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // total is the only format argument. The class never counts rows itself, so the caller
        // decides the number shown.
        val shownAllText = stringResource(R.string.home_shown_all, total)
        Text(
            text = shownAllText,
            style = MaterialTheme.typography.labelSmall,
            color = p.ink3,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
        )
    }
}
