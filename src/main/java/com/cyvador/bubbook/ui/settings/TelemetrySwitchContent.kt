/*
 * Shows a settings switch that reflects the current install telemetry flag and forwards each
 * toggle to the onInstallTelemetry handler from the settings actions, with a fixed test tag for UI
 * tests.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.runtime.Composable

import com.cyvador.bubbook.ui.components.sketch.SketchSwitch

class TelemetrySwitchContent(
    private val installTelemetryEnabled: Boolean,
    private val actions: SettingsActions,
) {
    @Composable
    fun Content() {
        // Toggle for install telemetry.
        SketchSwitch(
            checked = installTelemetryEnabled,
            onCheckedChange = actions.onInstallTelemetry,
            testTag = "action_install_telemetry_toggle",
        )
    }
}
