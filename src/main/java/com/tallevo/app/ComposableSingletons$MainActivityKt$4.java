/*
 * Composable function object that draws MainActivityKt.ExtraEpgHeading. It is shared through its
 * single INSTANCE and reached from the holder's lambda_4.
 */
package com.tallevo.app;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$MainActivityKt$4 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$4 INSTANCE = new ComposableSingletons$MainActivityKt$4();

    @Override
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // The heading is drawn only when the group is not skipped, which happens when the low two
        // bits of changed are 2 and the composer is skipping.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            MainActivityKt.ExtraEpgHeading(composer, 0);
        }
    }

    public ComposableSingletons$MainActivityKt$4() {
    }
}
