/*
 * Lays out the inside of a side block from top to bottom: a label line, a weighted clock area and,
 * only when not dense, a 32 dp action sticker. Every value comes from fields the outer side block
 * lambda sets once in the constructor. The on flag switches each part between its accent and plain
 * colors. The clock column gets its content from a further lambda built with the clock text, size
 * and flags, and the sticker gets the bold action label lambda.
 */
package com.cyvador.bubbook.ui.widgets;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.unit.Dp;
import androidx.compose.ui.unit.TextUnit;
import androidx.compose.ui.unit.TextUnitKt;
import androidx.glance.GlanceModifier;
import androidx.glance.layout.Alignment;
import androidx.glance.layout.ColumnKt;
import androidx.glance.layout.ColumnScope;
import androidx.glance.layout.SizeModifiersKt;
import androidx.glance.text.FontWeight;
import androidx.glance.text.TextKt;
import androidx.glance.text.TextStyle;
import androidx.glance.unit.ColorProviderKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/** Column content of a side block: side label, clock and, unless dense, the action sticker. */
final class WidgetComponentsKt$WidgetSideBlock$1$1 implements Function3 {
    /**
     * When true, the action moves into the label line and the sticker is left out, which makes the
     * block shorter.
     */
    final boolean dense;
    final String side;
    final String action;
    final boolean on;
    final WidgetGlanceTheme theme;
    final String clock;
    final long clockSize;

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((ColumnScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(ColumnScope scope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(scope, "$this$Column");
        ComposerKt.sourceInformation(composer,
                "C626@21401L400,639@22042L405,635@21814L633,659@22881L342,650@22472L751:WidgetComponents.kt#t7q7ny");
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-530100512, changed, -1,
                    "com.cyvador.bubbook.ui.widgets.WidgetSideBlock.<anonymous>.<anonymous> (WidgetComponents.kt:626)");
        }
        // In dense mode the label joins side and action with a middle dot, so side "L" and action
        // "Go" give "L · Go"; otherwise only side shows. The size is 9.5 sp when dense and 12 sp
        // otherwise, and the label is bold only when both dense and on are true.
        TextKt.Text(dense ? side + " \u00b7 " + action : side, null,
                new TextStyle(ColorProviderKt.ColorProvider_8_81llA(on ? theme.getOnAccent_0d7_KjU()
                : theme.getInk2_0d7_KjU()), TextUnit.box_impl(dense ? TextUnitKt.getSp(9.5) : TextUnitKt.getSp(12)),
                FontWeight.box_impl(dense && on ? FontWeight.Companion.getBold_WjrlUT0()
                : FontWeight.Companion.getNormal_WjrlUT0()), null, null, null, null, 120, null), 1, composer, 3072, 2);
        // defaultWeight lets the clock column take the height left after the label and the
        // sticker, and the centered alignments place the clock in the middle of that space.
        ColumnKt.Column_K4GKKTE(SizeModifiersKt.fillMaxWidth(scope.defaultWeight((GlanceModifier) GlanceModifier.Companion_2)),
                Alignment.Companion.getCenterVertically_mnfRV0w(), Alignment.Companion.getCenterHorizontally_PGIyAqw(),
                (Function3) ComposableLambdaKt.rememberComposableLambda(-1469576022, true,
                new WidgetComponentsKt$WidgetSideBlock$1$1$1(clock, on, theme, clockSize, dense), composer, 54),
                composer, 3072, 0);
        // Leaving out the sticker keeps dense blocks compact; in that case the action already
        // appears in the label line.
        if (!dense) {
            // The sticker colors follow on: a surface fill with a hard border when on, a paper
            // fill with a rim border when off. The box is full width and 32 dp high, and the 16,
            // 1.4 and 0 dp sizes are passed through unchanged.
            WidgetComponentsKt._access$StickerBox_fCRATok(SizeModifiersKt.height_3ABfNKs(SizeModifiersKt.fillMaxWidth((GlanceModifier) GlanceModifier.Companion_2),
                    Dp.constructor_impl(32)), on ? theme.getSurface_0d7_KjU() : theme.getPaper_0d7_KjU(),
                    on ? theme.getHard_0d7_KjU() : theme.getRim_0d7_KjU(), Dp.constructor_impl(16),
                    Dp.constructor_impl((float) 1.4), Dp.constructor_impl(0), theme.getHard_0d7_KjU(),
                    Alignment.Companion.getCenter(),
                    (Function2) ComposableLambdaKt.rememberComposableLambda(325271522, true,
                    new WidgetComponentsKt$WidgetSideBlock$1$1$2(action, theme), composer, 54), composer,
                    Alignment.$stable << 21 | 0x6036c00, 0);
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    WidgetComponentsKt$WidgetSideBlock$1$1(boolean dense, String side, String action, boolean on,
            WidgetGlanceTheme theme, String clock, long clockSize) {
        this.dense = dense;
        this.side = side;
        this.action = action;
        this.on = on;
        this.theme = theme;
        this.clock = clock;
        this.clockSize = clockSize;
    }
}
