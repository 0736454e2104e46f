/*
 * Wraps runAction17 as a no-argument function object that can be passed wherever a () -> Unit is
 * expected. The constructor captures the coroutine scope, API, context, key and many state holders
 * for the playlist, token, channels, cache and preferences. Each invoke forwards all of them
 * unchanged to runAction17.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields let runAction17 see current values on each call. key, cache and prefs
 * are fixed when this object is built. cacheMap is the caller's own HashMap instance, not a copy.
 */
class TalleVoAppAction17(
    private val scope: CoroutineScope,
    private val selectedPlaylist: MutableState<TvPlaylist?>,
    private val pendingAction: MutableState<Any?>,
    private val token: MutableState<String?>,
    private val api: NorApi,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val selectedSeries: MutableState<TvChannel?>,
    private val searchQuery: MutableState<String>,
    private val selectedGroup: MutableState<String?>,
    private val favorites: MutableState<Set<String>>,
    private val seriesParent: MutableState<String?>,
    private val context: Context,
    private val channels: MutableState<List<TvChannel>>,
    private val contentKind: MutableState<TvContentKind>,
    private val liveNow: MutableState<TvChannel?>,
    private val playerState: MutableState<Any?>,
    private val key: String,
    private val retries: MutableState<IntArray>,
    private val pendingRefresh: MutableState<Boolean>,
    private val cache: Set<String>,
    private val cacheMap: HashMap<String, List<TvChannel>>,
    private val cacheState: MutableState<Any?>,
    private val cacheState2: MutableState<Any?>,
    private val cacheState3: MutableState<Any?>,
    private val cacheState4: MutableState<Any?>,
    private val cacheState5: MutableState<Any?>,
    private val cacheState6: MutableState<Any?>,
    private val cacheState7: MutableState<Any?>,
    private val cacheState8: MutableState<Any?>,
    private val cacheState9: MutableState<Any?>,
    private val cacheState10: MutableState<Any?>,
    private val cacheState11: MutableState<Any?>,
    private val prefs: KindPrefs,
    private val lastSaved: MutableState<KindPrefs?>,
) : () -> Unit {
    // Arguments are positional, so this order must match runAction17's parameter list. Many share
    // the type MutableState<Any?>, such as the numbered cacheState holders, so swapping two of
    // them would still compile but pass the wrong state.
    override fun invoke() {
        runAction17(
            scope,
            selectedPlaylist,
            pendingAction,
            token,
            api,
            loading,
            status,
            selectedSeries,
            searchQuery,
            selectedGroup,
            favorites,
            seriesParent,
            context,
            channels,
            contentKind,
            liveNow,
            playerState,
            key,
            retries,
            pendingRefresh,
            cache,
            cacheMap,
            cacheState,
            cacheState2,
            cacheState3,
            cacheState4,
            cacheState5,
            cacheState6,
            cacheState7,
            cacheState8,
            cacheState9,
            cacheState10,
            cacheState11,
            prefs,
            lastSaved,
        )
    }
}
