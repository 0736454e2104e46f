/*
 * Binds a callback and a TvChannel; classId 0 forwards both to MainActivityKt, any other value to
 * a method in MainActivityKt$LiveChannelScreen$11$2$2$2$1$2.
 */
package com.tallevo.app

/* synthetic */ class MainActivityKtExternalSyntheticLambda8(
    @JvmField val callback: Function1<*, *>,
    @JvmField val channel: TvChannel,
    @JvmField val classId: Int
) : Function0<Any?> {

    override fun invoke(): Any? {
        when (classId) {
            0 -> return MainActivityKt.`$r8$lambda$hGXnB3BnhGhKeYev17rds71dTPk`(callback, channel)
            else -> return `MainActivityKt$LiveChannelScreen$11$2$2$2$1$2`.`$r8$lambda$67YpCdsrNdzxODpiBwFgWp890cM`(callback, channel)
        }
    }
}
