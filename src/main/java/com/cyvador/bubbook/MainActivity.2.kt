/*
 * Builds the app's root screen from AuthViewModel state. The state is collected with lifecycle
 * awareness, and a tappable error banner is stacked above MainShell, which fills the remaining
 * height. The same errorMessage feeds both the banner and the shell, so clearing it through the
 * banner updates both on the next recomposition.
 */
package com.cyvador.bubbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.cyvador.bubbook.ui.auth.AuthViewModel
import com.cyvador.bubbook.ui.components.appClickable
import com.cyvador.bubbook.ui.shell.MainShell
import com.cyvador.bubbook.ui.theme.AppRadius
import com.cyvador.bubbook.ui.theme.LocalAppPalette

/**
 * The default model comes from viewModel(), so it is scoped to the nearest ViewModelStoreOwner and
 * survives recomposition.
 */
@Composable
fun AppRoot(model: AuthViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state triggers
    // recomposition.
    val state by model.uiState.collectAsStateWithLifecycle()
    val palette = LocalAppPalette.current
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Error banner; tapping it clears the message.
        state.error?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(AppRadius.sm))
                    .background(palette.surface)
                    .appClickable(onClick = model::clearMessage)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = palette.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // weight(1f) gives the shell all height not used by the banner. With a null errorMessage
        // the shell takes the whole column.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Sign-out is delegated to the model, and loggingOut reflects its progress.
            MainShell(
                onSignOut = model::signOut,
                loggingOut = state.loggingOut,
                errorMessage = state.error,
            )
        }
    }
}
