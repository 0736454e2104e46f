package com.tallevo.app;

import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.ColorSchemeKt;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.tokens.ColorDarkTokens;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.StaticProvidableCompositionLocal;
import androidx.compose.ui.graphics.ColorKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$MainActivityKt$3 implements Function2<Composer, Integer, Unit> {
    public static final ComposableSingletons$MainActivityKt$3 INSTANCE = new ComposableSingletons$MainActivityKt$3();

    @Override
    public Unit invoke(Composer composer, Integer num) {
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    /**
     * Builds the app's dark colour scheme and wraps the content from lambda_2 in it.
     */
    public final void invoke(Composer composer, int changed) {
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // The main colours come from the app palette. Ink serves as both onSecondary and
        // background, and Paper as both onBackground and onSurface.
        long primary = MainActivityKt.Blue;
        long onPrimary = ColorKt.Color(4279048749L);
        long secondary = MainActivityKt.Lime;
        long onSecondary = MainActivityKt.Ink;
        long background = MainActivityKt.Ink;
        long onBackground = MainActivityKt.Paper;
        long surface = MainActivityKt.Panel;
        long onSurface = MainActivityKt.Paper;
        long surfaceVariant = MainActivityKt.PanelRaised;
        long onSurfaceVariant = MainActivityKt.Muted;
        StaticProvidableCompositionLocal localColorScheme = ColorSchemeKt.LocalColorScheme;
        // All remaining roles use the stock Material dark tokens, so they follow the library's
        // defaults rather than the app palette.
        long primaryContainer = ColorDarkTokens.PrimaryContainer;
        long onPrimaryContainer = ColorDarkTokens.OnPrimaryContainer;
        long inversePrimary = ColorDarkTokens.InversePrimary;
        long secondaryContainer = ColorDarkTokens.SecondaryContainer;
        long onSecondaryContainer = ColorDarkTokens.OnSecondaryContainer;
        long tertiary = ColorDarkTokens.Tertiary;
        long onTertiary = ColorDarkTokens.OnTertiary;
        long tertiaryContainer = ColorDarkTokens.TertiaryContainer;
        long onTertiaryContainer = ColorDarkTokens.OnTertiaryContainer;
        long inverseSurface = ColorDarkTokens.InverseSurface;
        long inverseOnSurface = ColorDarkTokens.InverseOnSurface;
        long error = ColorDarkTokens.Error;
        long onError = ColorDarkTokens.OnError;
        long errorContainer = ColorDarkTokens.ErrorContainer;
        long onErrorContainer = ColorDarkTokens.OnErrorContainer;
        long outline = ColorDarkTokens.Outline;
        long outlineVariant = ColorDarkTokens.OutlineVariant;
        long scrim = ColorDarkTokens.Scrim;
        long surfaceBright = ColorDarkTokens.SurfaceBright;
        long surfaceContainer = ColorDarkTokens.SurfaceContainer;
        long surfaceContainerHigh = ColorDarkTokens.SurfaceContainerHigh;
        long surfaceContainerHighest = ColorDarkTokens.SurfaceContainerHighest;
        long surfaceContainerLow = ColorDarkTokens.SurfaceContainerLow;
        long surfaceContainerLowest = ColorDarkTokens.SurfaceContainerLowest;
        long surfaceDim = ColorDarkTokens.SurfaceDim;
        // All arguments are positional longs, so moving one silently swaps colour roles. Primary
        // is passed a second time, in the surface tint slot.
        ColorScheme colorScheme = new ColorScheme(primary, onPrimary, primaryContainer, onPrimaryContainer, inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer, tertiary, onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface, onSurface, surfaceVariant, onSurfaceVariant, primary, inverseSurface, inverseOnSurface, error, onError, errorContainer, onErrorContainer, outline, outlineVariant, scrim, surfaceBright, surfaceDim, surfaceContainer, surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow, surfaceContainerLowest);
        // Read through the shared singleton so every recomposition passes the same content
        // instance.
        Function2 content = ComposableSingletons$MainActivityKt.INSTANCE.getLambda_2$app_debug();
        MaterialThemeKt.MaterialTheme(colorScheme, null, null, content, composer, 3072);
    }

    public ComposableSingletons$MainActivityKt$3() {
    }
}
