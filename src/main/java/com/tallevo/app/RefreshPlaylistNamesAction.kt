package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps refreshPlaylistNames as a no-argument callback by capturing every state holder it reads or
 * writes, in the target's parameter order.
 */
internal class RefreshPlaylistNamesAction(private val scope: CoroutineScope, private val api: NorApi, private val context: Context, private val loadingDelegate: MutableState<Boolean>, private val errorDelegate: MutableState<String>, private val tokenDelegate: MutableState<String?>, private val playlistsDelegate: MutableState<List<TvPlaylist>>, private val accessNoticeDelegate: MutableState<String?>, private val accessExpiredDelegate: MutableState<Boolean>, private val channelsDelegate: MutableState<List<TvChannel>>, private val selectedPlaylistDelegate: MutableState<TvPlaylist?>, private val playingDelegate: MutableState<TvChannel?>, private val previewChannelDelegate: MutableState<TvChannel?>, private val playerOverlayOpenDelegate: MutableState<Boolean>, private val installationId: String, private val pairingDelegate: MutableState<Pairing?>) : () -> Unit {
    override fun invoke() {
        // Arguments follow refreshPlaylistNames' parameter order. The installation id is the only
        // plain value; every other argument is a shared state holder.
        refreshPlaylistNames(this.scope, this.api, this.context, this.loadingDelegate, this.errorDelegate, this.tokenDelegate, this.playlistsDelegate, this.accessNoticeDelegate, this.accessExpiredDelegate, this.channelsDelegate, this.selectedPlaylistDelegate, this.playingDelegate, this.previewChannelDelegate, this.playerOverlayOpenDelegate, this.installationId, this.pairingDelegate)
    }
}
