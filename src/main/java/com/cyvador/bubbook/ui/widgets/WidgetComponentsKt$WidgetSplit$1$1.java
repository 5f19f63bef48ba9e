/*
 * Renders the summary slot of a split widget by calling the supplied composable with the current
 * composer. It holds nothing but that slot function, so each recomposition that is not skipped
 * simply runs the caller's summary content again.
 */
package com.cyvador.bubbook.ui.widgets;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Hosts the summary slot of a split widget. */
final class WidgetComponentsKt$WidgetSplit$1$1 implements Function2 {
    final Function2<Composer, Integer, Unit> summary;

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C486@16293L9:WidgetComponents.kt#t7q7ny");
        // Nothing changed and the composer allows skipping: reuse the previous output.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(540294595, changed, -1,
                    "com.cyvador.bubbook.ui.widgets.WidgetSplit.<anonymous>.<anonymous> (WidgetComponents.kt:486)");
        }
        // The slot is called with changed flags of 0 instead of this lambda's own flags, so
        // nothing about this call's state is passed down to the summary content.
        summary.invoke(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    WidgetComponentsKt$WidgetSplit$1$1(Function2<? super Composer, ? super Integer, Unit> summary) {
        this.summary = (Function2<Composer, Integer, Unit>) summary;
    }
}
