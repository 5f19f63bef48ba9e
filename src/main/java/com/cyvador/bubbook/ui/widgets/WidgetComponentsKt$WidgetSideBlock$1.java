/*
 * Builds the outer frame of a side block: a column that fills the available space, is padded and
 * centers its content both ways. It holds every value the side block needs and passes all of them
 * except the horizontal padding, unchanged, into the content lambda that the column renders. As a
 * result, the nested lambdas share one set of inputs fixed at construction.
 */
package com.cyvador.bubbook.ui.widgets;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.unit.Dp;
import androidx.glance.GlanceModifier;
import androidx.glance.layout.Alignment;
import androidx.glance.layout.ColumnKt;
import androidx.glance.layout.PaddingKt;
import androidx.glance.layout.SizeModifiersKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/** Padded, centered column that hosts the side block content. */
final class WidgetComponentsKt$WidgetSideBlock$1 implements Function2 {
    /**
     * Horizontal padding for the frame. Only this lambda reads it; the inner content lambda never
     * receives it.
     */
    final float horizontalPadding;
    final boolean dense;
    final String side;
    final String action;
    final boolean on;
    final WidgetGlanceTheme theme;
    final String clock;
    final long clockSize;

    @Override
    public Object invoke(Object composer, Object changed) {
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C625@21387L1846,621@21114L2119:WidgetComponents.kt#t7q7ny");
        // Nothing changed and the composer allows skipping: reuse the previous output.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-841244650, changed, -1,
                    "com.cyvador.bubbook.ui.widgets.WidgetSideBlock.<anonymous> (WidgetComponents.kt:621)");
        }
        // Vertical padding depends on density: 3 dp when dense and 5 dp otherwise, so a dense
        // block gives its content 2 dp more at the top and at the bottom.
        GlanceModifier modifier = PaddingKt.padding_VpY3zN4(SizeModifiersKt.fillMaxSize((GlanceModifier) GlanceModifier.Companion_2),
                horizontalPadding, Dp.constructor_impl(dense ? 3 : 5));
        int horizontalAlignment = Alignment.Companion.getCenterHorizontally_PGIyAqw();
        // The key given to rememberComposableLambda matches the key the content lambda reports in
        // its trace event, which ties the remembered lambda to that content.
        ColumnKt.Column_K4GKKTE(modifier, Alignment.Companion.getCenterVertically_mnfRV0w(), horizontalAlignment,
                (Function3) ComposableLambdaKt.rememberComposableLambda(-530100512, true,
                new WidgetComponentsKt$WidgetSideBlock$1$1(dense, side, action, on, theme, clock, clockSize),
                composer, 54), composer, 3072, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    WidgetComponentsKt$WidgetSideBlock$1(float horizontalPadding, boolean dense, String side, String action,
            boolean on, WidgetGlanceTheme theme, String clock, long clockSize) {
        this.horizontalPadding = horizontalPadding;
        this.dense = dense;
        this.side = side;
        this.action = action;
        this.on = on;
        this.theme = theme;
        this.clock = clock;
        this.clockSize = clockSize;
    }
}
