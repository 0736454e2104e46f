package com.tallevo.app

import androidx.media3.exoplayer.ExoPlayer

/** Player action with a result callback, picked by the class id. */
class TvFeaturesLambda32(val `f$0`: ExoPlayer, val `f$1`: Function1<*, *>, val `$r8$classId`: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Both bodies take the same player and callback; every nonzero id runs the second.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$bF0ch_kyo4K1zhbj0ok0M8nFeIQ`(`f$0`, `f$1`)
            else -> TvFeaturesKt.`$r8$lambda$8QdouR_YlDGApEwV1YpLrrz9vV0`(`f$0`, `f$1`)
        }
    }
}
