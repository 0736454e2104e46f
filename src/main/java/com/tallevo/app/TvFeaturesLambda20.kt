package com.tallevo.app

/** Favorites action for a channel, picked by the class id. */
class TvFeaturesLambda20(val `f$0`: FavoritesState, val `f$1`: TvChannel, val `$r8$classId`: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Both bodies take the same state and channel; every nonzero id runs the second.
        return when (`$r8$classId`) {
            0 -> TvFeaturesKt.`$r8$lambda$drXzc39TCYfygevrxbB637Xcxsc`(`f$0`, `f$1`)
            else -> ContinueWatchingKt.`$r8$lambda$tAV0UYOEaRUEoF4_VSQqphWtU0Y`(`f$0`, `f$1`)
        }
    }
}
