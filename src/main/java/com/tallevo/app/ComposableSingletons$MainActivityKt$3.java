package com.tallevo.app;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Wraps the app content in MaterialTheme using the app's own color scheme. Its content is the
 * shared lambda_2 from the holder, which is read when invoke runs.
 */
final class ComposableSingletons$MainActivityKt$3 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$3 INSTANCE = new ComposableSingletons$MainActivityKt$3();

    @Override
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // When the low two bits of changed equal 2 and the composer is skipping, the theme and its
        // content are left out of this pass.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // The app palette over the stock Material dark roles (talleVoColorScheme).
        ColorScheme colorScheme = MainActivityKt.talleVoColorScheme();
        // The holder's static initializer creates lambda_2 once, so every call passes the same
        // content object.
        Function2 content = ComposableSingletons$MainActivityKt.INSTANCE.getLambda_2$app_debug();
        // The two nulls go to the shapes and typography parameters.
        MaterialThemeKt.MaterialTheme(colorScheme, null, null, content, composer, 3072, 6);
    }

    public ComposableSingletons$MainActivityKt$3() {
    }
}
