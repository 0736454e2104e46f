/*
 * Packs four one-argument callbacks into one Function1 type that carries two captured values, f$0
 * and f$1, plus an id fixed at construction that picks which body runs.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.JsonObject
import okio.BufferedSource

class `NorApi$$ExternalSyntheticLambda0`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?
) : Function1<Any?, Any?> {

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(obj: Any?): Any? {
        // A mismatch between the id and the captured values only shows up here, as a
        // ClassCastException at call time, not when the object is built.
        return when (`$r8$classId`) {
            0 -> NorApi.`$r8$lambda$rpUttoCDKwK__0Y3RjVPfLaVux8`(`f$0` as String, `f$1` as Function1<*, *>, obj as BufferedSource)
            1 -> MainActivityKt.`$r8$lambda$w5mUL315roBMktxFeXtqRsL0qCE`(`f$0` as ExoPlayer, `f$1` as MutableState<*>, obj as Context)
            2 -> NorApi.`$r8$lambda$wUOZSVwK2CrEHRMlJ91gsTD0_ow`(`f$0` as NorApi, `f$1` as TvPlaylist, obj as BufferedSource)
            else -> NorApi.`$r8$lambda$wuWVrnAkg61BOKmRRP0gIf_frkk`(`f$0` as NorApi, `f$1` as Map<*, *>, obj as JsonObject)
        }
    }
}
