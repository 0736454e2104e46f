/*
 * Fetches the TV status for a token and copies its idle video URL, access end time, provider links
 * and diagnostics flag into state, then clears the expired flag. Any exception along the way goes
 * to handleAccessFailure, together with the state holders and context it is given.
 */
package com.tallevo.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshTvStatus(
    api: NorApi,
    activeToken: String,
    idleVideoUrl: MutableState<String>,
    accessUntil: MutableState<Long>,
    providerLinks: MutableState<List<ProviderLink>>,
    diagnostics: MutableState<Boolean>,
    accessExpired: MutableState<Boolean>,
    accessNotice: MutableState<String?>,
    context: Context,
    scope: CoroutineScope,
    token: MutableState<String?>,
    playlists: MutableState<List<TvPlaylist>>,
    channels: MutableState<List<TvChannel>>,
    selectedPlaylist: MutableState<TvPlaylist?>,
    playing: MutableState<TvChannel?>,
    previewChannel: MutableState<TvChannel?>,
    playerOverlayOpen: MutableState<Boolean>,
    installationId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    pairing: MutableState<Pairing?>
) {
    try {
        // This runs before any write, so if it throws, none of the four fields change and their
        // earlier values stay as they were.
        val status = api.tvStatus(activeToken)
        idleVideoUrl.value = status.idleVideoUrl
        accessUntil.value = status.accessUntilMillis
        providerLinks.value = status.providerLinks
        diagnostics.value = status.diagnostics
        // The expired flag is cleared only after tvStatus returns and the fields are written, so
        // a failed call never clears it here.
        accessExpired.value = false
    } catch (ex: Exception) {
        // The caught exception is passed last. How accessNotice, accessExpired and the other
        // holders change after a failure is decided inside handleAccessFailure.
        handleAccessFailure(
            accessNotice,
            accessExpired,
            context,
            scope,
            token,
            playlists,
            channels,
            selectedPlaylist,
            playing,
            previewChannel,
            playerOverlayOpen,
            api,
            installationId,
            loading,
            error,
            pairing,
            ex
        )
    }
}
