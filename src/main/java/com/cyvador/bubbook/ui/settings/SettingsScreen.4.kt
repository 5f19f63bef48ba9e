/*
 * Shows a language picker: a sheet whose body offers a "follow system" option above a divider,
 * then a scrollable list of the selectable languages. Rows only report taps through onSelect, and
 * the caller holds the chosen language and passes it back in as selected.
 */
package com.cyvador.bubbook.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvador.bubbook.R
import com.cyvador.bubbook.data.datastore.AppLanguage
import com.cyvador.bubbook.ui.components.sketch.SketchSheet
import com.cyvador.bubbook.ui.theme.LocalAppPalette

@Composable
private fun LanguageSheet(
    selected: AppLanguage,
    systemResolved: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    // Visibility is fixed at true, so the sheet shows while the caller keeps it in composition and
    // closes through onDismiss.
    SketchSheet(
        visible = true,
        onDismiss = onDismiss,
        testTag = "sheet_language",
        title = stringResource(R.string.settings_language),
    ) {
        LanguageSheetBody(selected, systemResolved, onSelect)
    }
}

/**
 * As a ColumnScope extension, this body must be called inside column content, such as the sheet's
 * content slot.
 */
@Composable
fun ColumnScope.LanguageSheetBody(
    selected: AppLanguage,
    systemResolved: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
) {
    val palette = LocalAppPalette.current
    // The subtitle always names the resolved system language, but the detail repeats that name
    // only when that language does not use sketch text.
    LanguageOptionRow(
        title = stringResource(R.string.settings_language_system),
        subtitle =
            stringResource(R.string.settings_language_system_current, systemResolved.nativeName),
        detail = systemResolved.nativeName.takeUnless { systemResolved.usesSketchText },
        selected = selected == AppLanguage.System,
        isLanguage = false,
        testTag = "action_language_${AppLanguage.System.testTagKey}",
        onClick = remember(onSelect) { { onSelect(AppLanguage.System) } },
    )
    // Divider between the system option and the list of languages.
    Box(
        modifier = Modifier.fillMaxWidth().height(1.5.dp).background(palette.line),
    )
    // Capped at 420dp and scrollable so a long list fits the sheet, while the system row and
    // divider stay fixed above it.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
    ) {
        // Each row's click lambda is remembered per onSelect and language, so it is rebuilt only
        // when either changes.
        AppLanguage.selectable.forEach { language ->
            LanguageOptionRow(
                title = language.nativeName,
                usesSketchText = language.usesSketchText,
                subtitle = null,
                selected = selected == language,
                isLanguage = true,
                testTag = "action_language_${language.testTagKey}",
                onClick = remember(onSelect, language) { { onSelect(language) } },
            )
        }
    }
}
