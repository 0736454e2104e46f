/*
 * Adapts the Compose function type for the app root: the boxed-Integer invoke unboxes and
 * delegates, and the int invoke calls MainActivityKt.TalleVoApp.
 */
package com.tallevo.app;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$MainActivityKt$1 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$1 INSTANCE = new ComposableSingletons$MainActivityKt$1();

    @Override
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // When the low two bits of changed equal 2 and the composer is skipping, the group is
        // skipped and TalleVoApp is not called.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        MainActivityKt.TalleVoApp(composer, 0);
    }

    public ComposableSingletons$MainActivityKt$1() {
    }
}
