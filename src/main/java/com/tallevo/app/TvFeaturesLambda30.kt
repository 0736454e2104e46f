/*
 * Captures nothing but an id and, on invoke, calls one of eighteen no-argument functions, one in
 * TvFeaturesKt, one in CategoryPrefsKt and sixteen in MainActivityKt, returning what that call
 * returns.
 */
package com.tallevo.app

/** Lambda without captured values, picked by the class id. */
class TvFeaturesLambda30(val `$r8$classId`: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        // Ids 0 through 16 each map to one target; id 17 and any other value outside that range,
        // negative ones included, go to the final MainActivityKt function, so an out-of-range id
        // is not caught here.
        return when (`$r8$classId`) {
            // Id 0 is the only one routed to TvFeaturesKt, and id 1 the only one routed to
            // CategoryPrefsKt.
            0 -> TvFeaturesKt.`$r8$lambda$4ozjIojD_QdpwYCNhRD9EtZ7NcE`()
            1 -> CategoryPrefsKt.`$r8$lambda$OJ0N4InsO3PW87VSkpMgo34yk7s`()
            2 -> MainActivityKt.`$r8$lambda$Q7UUmOqd4WaY989bglx9S0wbnKQ`()
            3 -> MainActivityKt.`$r8$lambda$SL1qCsX0L6hen5p4C_aUwpcarLg`()
            4 -> MainActivityKt.`$r8$lambda$dL8g_1G0Q4efncM4hQBmDGAroQc`()
            5 -> MainActivityKt.`$r8$lambda$5S_8zjnQG90SebC6D3jmFwiOnuA`()
            6 -> MainActivityKt.`$r8$lambda$qUHtZ8nYMRUghtVvlAYNJDRPpwg`()
            7 -> MainActivityKt.`$r8$lambda$AqS7oxQXaXTmlnRS0fLtj2ayjZc`()
            8 -> MainActivityKt.`$r8$lambda$i1goDH_zILUewe9cbv_uXioTZKQ`()
            9 -> MainActivityKt.`$r8$lambda$aee5q_s_3_0rcG23B6lr2prYtfM`()
            10 -> MainActivityKt.`$r8$lambda$026XDMEJuMySlK132k7J0mR1FzU`()
            11 -> MainActivityKt.`$r8$lambda$Uo9f7NlZNDXe6wK_scV7J_ZJn7w`()
            12 -> MainActivityKt.`$r8$lambda$zEkXLMg8dDHK6Ovdk0vm1A2kVdw`()
            13 -> MainActivityKt.`$r8$lambda$I_mRiHNZ5QipaeRO7JSnyVovNVI`()
            14 -> MainActivityKt.`$r8$lambda$V9xUIv_8hF9jdb5SfWvV0JnhATQ`()
            15 -> MainActivityKt.`$r8$lambda$61d0yACpYTyy_Rq8av7ZOzysZpg`()
            16 -> MainActivityKt.`$r8$lambda$GwUy4_XYy3tgmrytHJA6RvB9OHg`()
            else -> MainActivityKt.`$r8$lambda$AOINB6RmzK_4baaz5CLQn47YAv4`()
        }
    }
}
