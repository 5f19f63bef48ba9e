/*
 * Draws the action text of a side block as one bold line in the theme's ink color at 13.5 sp. The
 * side block content creates it with the action string and theme and wraps it in
 * rememberComposableLambda. It then hands it to the sticker box as that box's content, so it runs
 * only when the block is not dense.
 */
package com.cyvador.bubbook.ui.widgets;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.glance.text.FontWeight;
import androidx.glance.text.TextKt;
import androidx.glance.text.TextStyle;
import androidx.glance.unit.ColorProviderKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Bold action label drawn inside the sticker box of a side block. */
final class WidgetComponentsKt$WidgetSideBlock$1$1$2 implements Function2 {
    final String action;
    final WidgetGlanceTheme theme;

    @Override
    public Object invoke(Object composer, Object changed) {
        // Unboxes the changed flags and forwards them to the typed overload; the boxed result is
        // always Unit.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C660@22899L310:WidgetComponents.kt#t7q7ny");
        // Nothing changed and the composer allows skipping: reuse the previous output.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(325271522, changed, -1,
                    "com.cyvador.bubbook.ui.widgets.WidgetSideBlock.<anonymous>.<anonymous>.<anonymous> (WidgetComponents.kt:660)");
        }
        // The 1 after the style keeps the action to one line, so a long action string does not
        // wrap inside the fixed 32 dp sticker that hosts it.
        TextKt.Text(action, null,
                new TextStyle(ColorProviderKt.ColorProvider_8_81llA(theme.getInk_0d7_KjU()),
                TextUnit.box_impl(TextUnitKt.getSp(13.5)), FontWeight.box_impl(FontWeight.Companion.getBold_WjrlUT0()),
                null, null, null, null, 120, null), 1, composer, 3072, 2);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    WidgetComponentsKt$WidgetSideBlock$1$1$2(String action, WidgetGlanceTheme theme) {
        this.action = action;
        this.theme = theme;
    }
}
