/*
 * Renders the actions slot of a split widget by calling the supplied composable with the current
 * composer. Its only state is that slot function, so whenever this lambda is not skipped, the
 * caller's actions content is run again in place.
 */
package com.cyvador.bubbook.ui.widgets;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Hosts the actions slot of a split widget. */
final class WidgetComponentsKt$WidgetSplit$1$2 implements Function2 {
    final Function2<Composer, Integer, Unit> actions;

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C488@16410L9:WidgetComponents.kt#t7q7ny");
        // Nothing changed and the composer allows skipping: reuse the previous output.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(449432826, changed, -1,
                    "com.cyvador.bubbook.ui.widgets.WidgetSplit.<anonymous>.<anonymous> (WidgetComponents.kt:488)");
        }
        // The actions slot gets changed flags of 0 rather than the flags this lambda received, so
        // no state about this call reaches the slot.
        actions.invoke(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    WidgetComponentsKt$WidgetSplit$1$2(Function2<? super Composer, ? super Integer, Unit> actions) {
        this.actions = (Function2<Composer, Integer, Unit>) actions;
    }
}
