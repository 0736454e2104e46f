/*
 * Holds four captured values, f$0 to f$3, and an id, and forwards one argument together with those
 * values to one of four handlers. A JsonObject goes to NorApi, a TvChannel to
 * MainActivityKt$TalleVoApp$26$1, and a LazyGridScope or a LazyListScope to MainActivityKt.
 */
package com.tallevo.app

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref

class `NorApi$$ExternalSyntheticLambda4`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: Any?,
    classId: Int
) : Function1<Any?, Any?> {

    @JvmField
    val `$r8$classId`: Int = classId

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(obj: Any?): Any? {
        return when (`$r8$classId`) {
            // The Ref.IntRef in f$1 is a shared mutable int box, so any change the handler makes
            // to it is seen by every other holder of the same reference.
            0 -> NorApi.`$r8$lambda$abwhVfZV7o3k9H_xUDi_6tpaTM8`(`f$0` as NorApi, `f$1` as Ref.IntRef, `f$2` as TvSource, `f$3` as Map<*, *>, obj as JsonObject)
            1 -> `MainActivityKt$TalleVoApp$26$1`.`$r8$lambda$DCdeXbV__2bIrHK0oc343F37m9k`(`f$0` as MutableState<*>, `f$1` as MutableState<*>, `f$2` as MutableState<*>, `f$3` as MutableState<*>, obj as TvChannel)
            2 -> MainActivityKt.`$r8$lambda$23Il1eEHROceTKt2nrLsbTw8Jnc`(`f$0` as List<*>, `f$1` as TvChannel, `f$2` as Function1<*, *>, `f$3` as FocusRequester, obj as LazyGridScope)
            else -> MainActivityKt.`$r8$lambda$Wdd0OV8ZaG4btUhu_ofHqNsslU4`(`f$0` as List<*>, `f$1` as EpgGuide, `f$2` as TvChannel, `f$3` as Function1<*, *>, obj as LazyListScope)
        }
    }
}
