/*
 * Routes a single argument to one of twenty handlers spread over NorApi, AppUpdateStore,
 * TvDiagnosticsKt, TvPlaybackKt, MainActivityKt and MainActivityKt$TalleVoApp$20$1, choosing the
 * handler by the id given at construction. Nothing is captured besides the id, so the handler sees
 * only the argument, cast to its parameter type such as Float, TvChannel, String, Int, Throwable
 * or Pair.
 */
package com.tallevo.app

import androidx.media3.ui.PlayerView

class `NorApi$$ExternalSyntheticLambda2`(
    @JvmField val `$r8$classId`: Int
) : Function1<Any?, Any?> {

    // Dispatches to the lambda body selected by the class id.
    override fun invoke(obj: Any?): Any? {
        // Ids 0 and 3 both take a Float but go to different owners, and several ids take a String
        // or a TvChannel, so the argument's type never identifies the handler; only the id does.
        return when (`$r8$classId`) {
            0 -> NorApi.`$r8$lambda$EcMtPau9wpzLHURysQKwgVqf_Uc`(obj as Float)
            1 -> `MainActivityKt$TalleVoApp$20$1`.`$r8$lambda$3KyKAjUCO5buTP0vV3WO_yjQjoY`(obj as TvChannel)
            2 -> `MainActivityKt$TalleVoApp$20$1`.`$r8$lambda$k93pWMPvawnazNIGPHBu1eu6SfU`(obj as String)
            3 -> AppUpdateStore.`$r8$lambda$qsb5NqWRUpsHz5hqKSLa2vxp_YA`(obj as Float)
            4 -> MainActivityKt.`$r8$lambda$p_vea57hu6xUJ8_YU21gBifSLFo`(obj as TvPlaylist)
            5 -> MainActivityKt.`$r8$lambda$UMyV71Nx4wPw3PlJWBcz0lN5Xzo`(obj as TvChannel)
            6 -> MainActivityKt.`$r8$lambda$4DHxMf0m7DxiYtM_D3HgPHfFFWs`(obj as StreamProblem)
            7 -> MainActivityKt.`$r8$lambda$Edwk4sFlJpRN6SKAQb_QKpMFqcY`(obj as String)
            8 -> MainActivityKt.`$r8$lambda$CfHtHPkqqMY7ZY6pGpR_NCyKq34`(obj as String)
            9 -> MainActivityKt.`$r8$lambda$M3NCm8nFVXTx0jhEd9gxdEn5c_0`(obj as TvChannel)
            10 -> MainActivityKt.`$r8$lambda$YxsqJzEpejKzZn86aISUS12Ah_8`(obj as PlayerView)
            11 -> MainActivityKt.`$r8$lambda$R69nwX5fooTmeSlB_arVjj1J4VY`(obj as String)
            12 -> MainActivityKt.`$r8$lambda$XtnwbRTTExhfQHPzfPuvtDoV91o`(obj as TvChannel)
            13 -> MainActivityKt.`$r8$lambda$QKt7zFQWa_vf7kiegrhbxiBLkCk`(obj as Int)
            14 -> MainActivityKt.`$r8$lambda$7_vndonnsERWlaBrwPgAmnyA8X8`(obj as Int)
            15 -> MainActivityKt.`$r8$lambda$OI77SmipQmLthi8mTPjn3nfIMzE`(obj as TvProgram)
            16 -> MainActivityKt.`$r8$lambda$zB8ls0MUHUNvZjp6m2H0TuMM4_w`(obj as TvContentKind)
            17 -> MainActivityKt.`$r8$lambda$S4qXIXYxBNYoH_Os5ricPQoxb78`(obj as TvChannel)
            // Any id outside 0 to 18, negative ones included, lands in this final branch, which
            // expects a Pair.
            18 -> TvDiagnosticsKt.`$r8$lambda$Wc5ERrfrhk9TWGGOjg58MHycJ_M`(obj as Throwable)
            else -> TvPlaybackKt.`$r8$lambda$vMsZYPJ_cpz_futB5ATIWmc9mLU`(obj as Pair<*, *>)
        }
    }
}
