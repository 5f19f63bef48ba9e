/*
 * Renders the home list's empty-state row as a lazy-list item. The object captures the UI state,
 * the sign-in and type-filter flags and the action callbacks. When invoked inside a LazyItemScope,
 * it hands them to HomeEmptyState inside a column padded 20 dp on each side.
 */
package com.cyvador.bubbook.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeContentEmptyStateItem(
    private val state: HomeUiState,
    private val signedIn: Boolean,
    private val typeFilter: Boolean,
    private val actions: HomeActions,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // hasFamily is true only when state.baby is non-null. The filter day and the three
            // callbacks pass through unchanged.
            HomeEmptyState(
                hasBaby = state.baby != null,
                loggedIn = signedIn,
                filterByType = typeFilter,
                filterDay = state.filterEpochDay,
                onAddBaby = actions.onAddBaby,
                onJoinBaby = actions.onJoinBaby,
                onLogin = actions.onGoLogin,
            )
        }
    }
}
