package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps refreshPlaylistNames as a no-argument callback by capturing every state holder it reads or
 * writes. The arity 0 given to FunctionReferenceImpl matches Function0. The descriptor string
 * lists the target's parameters in order, so changing the target's parameters means updating both
 * the descriptor and the call below.
 */
internal class RefreshPlaylistNamesAction(private val scope: CoroutineScope, private val api: NorApi, private val context: Context, private val loadingDelegate: MutableState<Boolean>, private val errorDelegate: MutableState<String?>, private val tokenDelegate: MutableState<String?>, private val playlistsDelegate: MutableState<List<PlaylistInfo>>, private val accessNoticeDelegate: MutableState<AccessNotice?>, private val accessExpiredDelegate: MutableState<Boolean>, private val channelsDelegate: MutableState<List<TvChannel>>, private val selectedPlaylistDelegate: MutableState<String?>, private val playingDelegate: MutableState<TvChannel?>, private val previewChannelDelegate: MutableState<TvChannel?>, private val playerOverlayOpenDelegate: MutableState<Boolean>, private val installationId: String, private val pairingDelegate: MutableState<PairingState?>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "refreshPlaylistNames", "TalleVoApp\$refreshPlaylistNames(Lkotlinx/coroutines/CoroutineScope;Lcom/tallevo/app/NorApi;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;Landroidx/compose/runtime/MutableState;)V", 0), Function0<Unit> {
    override fun invoke() {
        // Arguments follow the descriptor's order. The installation id is the only plain value;
        // every other argument is a shared state holder.
        refreshPlaylistNames(this.scope, this.api, this.context, this.loadingDelegate, this.errorDelegate, this.tokenDelegate, this.playlistsDelegate, this.accessNoticeDelegate, this.accessExpiredDelegate, this.channelsDelegate, this.selectedPlaylistDelegate, this.playingDelegate, this.previewChannelDelegate, this.playerOverlayOpenDelegate, this.installationId, this.pairingDelegate)
    }
}
