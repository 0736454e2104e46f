/*
 * Binds an ExoPlayer into a one-argument function whose argument type depends on classId: 0 and
 * every value outside 1..3 expect a Context, while 1, 2 and 3 expect a PlayerView.
 */
package com.tallevo.app

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/* synthetic */ class MainActivityKtExternalSyntheticLambda6(
    @JvmField val player: ExoPlayer,
    @JvmField val classId: Int
) : Function1<Any?, Any?> {

    /**
     * The cast runs before the target is called, so a wrong argument type throws
     * ClassCastException here.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$7GqEreuTCRquOTPEr5Nvcz6ciOc`(player, arg as Context)
            1 -> return MainActivityKt.`$r8$lambda$aDeV_rt_xkP2hxrKIo2sjG_VuPk`(player, arg as PlayerView)
            2 -> return MainActivityKt.`$r8$lambda$zsOopmqYDosMQCZDn_SlmaMsbZ8`(player, arg as PlayerView)
            3 -> return MainActivityKt.`$r8$lambda$r7sUlqCXrBHLhS0VjSxU26kffyA`(player, arg as PlayerView)
            else -> return MainActivityKt.`$r8$lambda$NxyWwlg7jtwrvG2F_rp9oSq7vYo`(player, arg as Context)
        }
    }
}
