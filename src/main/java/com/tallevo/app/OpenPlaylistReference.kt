package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the state openPlaylist needs so it can be passed where a one-argument (TvPlaylist) ->
 * Unit is expected. The arity 1 given to the superclass must match invoke's single parameter.
 */
internal class OpenPlaylistReference(
    private val scope: CoroutineScope,
    private val api: NorApi,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val token: MutableState<String?>,
    private val channels: MutableState<List<TvChannel>>,
    private val selectedPlaylist: MutableState<TvPlaylist?>,
    private val installationId: String,
    private val pairing: MutableState<Pairing?>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "openPlaylist",
    "TalleVoApp\$openPlaylist(Lkotlinx/coroutines/CoroutineScope;Lcom/tallevo/app/NorApi;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;Landroidx/compose/runtime/MutableState;Lcom/tallevo/app/TvPlaylist;)V",
    0
), (TvPlaylist) -> Unit {
    /**
     * Only the playlist varies per call; every other argument is the state captured at
     * construction.
     */
    override fun invoke(p0: TvPlaylist) {
        openPlaylist(scope, api, context, loading, error, token, channels, selectedPlaylist, installationId, pairing, p0)
    }
}
