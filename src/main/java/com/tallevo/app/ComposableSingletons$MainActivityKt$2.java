/*
 * Overrides the Compose density so that content scales with screen size, then composes another
 * lambda from the same singletons holder under that override. The untyped invoke unboxes its
 * arguments into the typed invoke, and the shared INSTANCE serves every call.
 */
package com.tallevo.app;

import android.content.res.Configuration;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.compose.ui.platform.CompositionLocalsKt;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.DensityKt;

import kotlin.ranges.RangesKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$MainActivityKt$2 implements Function2 {
   public static final ComposableSingletons$MainActivityKt$2 INSTANCE = new ComposableSingletons$MainActivityKt$2();

   @Override
   public Object invoke(Object composer, Object changed) {
      invoke((Composer)composer, ((Number)changed).intValue());
      return Unit.INSTANCE;
   }

   // Scales the density relative to a 1280x720 reference screen and clamps the font scale.
   public final void invoke(Composer composer, int changed) {
      // Recomputes unless the change bits report no change and the composer allows skipping. In
      // that case the previous group is reused.
      if ((changed & 3) != 2 || !composer.getSkipping()) {
         ProvidableCompositionLocal<Configuration> localConfiguration = AndroidCompositionLocals_androidKt.getLocalConfiguration();
         Configuration configuration = composer.consume(localConfiguration);
         ProvidableCompositionLocal<Density> localDensity = CompositionLocalsKt.getLocalDensity();
         Density density = composer.consume(localDensity);
         float widthScale = configuration.screenWidthDp / 1280.0F;
         float heightScale = configuration.screenHeightDp / 720.0F;
         // Using the smaller ratio keeps content within both dimensions. For example, 640x720 dp
         // gives 0.5 and 1.0, so 0.5; 2560x1440 gives 2.0 for both. The result is bounded to 0.5
         // to 4.0.
         float scale = RangesKt.coerceIn(Math.min(widthScale, heightScale), 0.5F, 4.0F);
         Density scaledDensity = DensityKt.Density(density.getDensity() * scale, RangesKt.coerceIn(density.getFontScale(), 0.85F, 1.15F));
         // Only content inside the singleton lambda sees the scaled density. Anything outside
         // keeps the original density.
         CompositionLocalKt.CompositionLocalProvider(localDensity.provides(scaledDensity), ComposableSingletons$MainActivityKt.INSTANCE.getLambda_1$app_debug(), composer, 56);
      } else {
         composer.skipToGroupEnd();
      }
   }

   public ComposableSingletons$MainActivityKt$2() {
   }
}
