/*
 * Wraps runAction18 as a function object that takes one TvChannel. The constructor captures the
 * scope, API, state holders, context and key. Each call forwards them, with the given channel as
 * the last argument, to runAction18.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing (TvChannel) -> Unit lets an instance be passed directly wherever a channel callback
 * is expected.
 */
class TalleVoAppAction18(
    private val selectedPlaylist: MutableState<TvPlaylist?>,
    private val scope: CoroutineScope,
    private val token: MutableState<String?>,
    private val seriesParent: MutableState<String?>,
    private val api: NorApi,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val selectedSeries: MutableState<TvChannel?>,
    private val searchQuery: MutableState<String>,
    private val selectedGroup: MutableState<String?>,
    private val favorites: MutableState<Set<String>>,
    private val channels: MutableState<List<TvChannel>>,
    private val contentKind: MutableState<TvContentKind>,
    private val context: Context,
    private val pendingAction: MutableState<Any?>,
    private val pendingRefresh: MutableState<Boolean>,
    private val liveNow: MutableState<TvChannel?>,
    private val key: String,
    private val pendingReload: MutableState<Any?>,
) : (TvChannel) -> Unit {
    /**
     * The channel is the only per-call input. Repeated calls differ only in that channel and in
     * the current values inside the captured holders.
     */
    override fun invoke(channel: TvChannel) {
        runAction18(
            selectedPlaylist,
            scope,
            token,
            seriesParent,
            api,
            loading,
            status,
            selectedSeries,
            searchQuery,
            selectedGroup,
            favorites,
            channels,
            contentKind,
            context,
            pendingAction,
            pendingRefresh,
            liveNow,
            key,
            pendingReload,
            channel,
        )
    }
}
