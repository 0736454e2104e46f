/*
 * Captures an ExoPlayer, a Tracks.Group with an Int, a Function1 and a String, and passes all five
 * in that order to one of two TvFeaturesKt functions chosen by the id.
 */
package com.tallevo.app

import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/** Track selection action, picked by the class id. */
class TvFeaturesLambda33(
    val `f$0`: ExoPlayer,
    val `f$1`: Tracks.Group,
    val `f$2`: Int,
    val `f$3`: Function1<*, *>,
    val `f$4`: String,
    val `$r8$classId`: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Id 0 picks the first function; any other id picks the second.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$jrtjupPsWImThdLcULsHl_6M6I8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
            else -> TvFeaturesKt.`$r8$lambda$ovgbSHEHfCiGpIo7UD2_Km5tH5o`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
        }
    }
}
