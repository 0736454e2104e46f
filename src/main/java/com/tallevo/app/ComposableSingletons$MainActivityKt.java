/*
 * Holds one ComposableLambdaImpl for each of the four singleton function objects, so callers reuse
 * the same instances on every recomposition. lambda_1 draws the app root, lambda_3 themes
 * lambda_2's content, and lambda_4 draws the EPG heading.
 */
package com.tallevo.app;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$MainActivityKt {
    public static final ComposableSingletons$MainActivityKt INSTANCE = new ComposableSingletons$MainActivityKt();

    public static Function2 lambda_1;

    public static Function2 lambda_2;

    public static Function2 lambda_3;

    /**
     * Static fields initialize in text order, so lambda_4 is set before the static block runs.
     */
    public static Function2 lambda_4 = new ComposableLambdaImpl(-154495435, false, ComposableSingletons$MainActivityKt$4.INSTANCE);

    static {
        lambda_1 = new ComposableLambdaImpl(-328071868, false, ComposableSingletons$MainActivityKt$1.INSTANCE);
        // $3 reads lambda_2 only when it is invoked, so the order of creation within this block
        // does not matter for $3.
        lambda_2 = new ComposableLambdaImpl(851452036, false, ComposableSingletons$MainActivityKt$2.INSTANCE);
        lambda_3 = new ComposableLambdaImpl(678464472, false, ComposableSingletons$MainActivityKt$3.INSTANCE);
    }

    public final Function2 getLambda_1$app_debug() {
        return lambda_1;
    }

    public final Function2 getLambda_2$app_debug() {
        return lambda_2;
    }

    public final Function2 getLambda_3$app_debug() {
        return lambda_3;
    }

    public final Function2 getLambda_4$app_debug() {
        return lambda_4;
    }
}
