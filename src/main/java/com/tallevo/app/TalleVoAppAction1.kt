/*
 * Packages the arguments of runAction1 into a reusable no-argument function object. The
 * constructor captures the scope, API, state holders, context and key, and every invocation
 * forwards them unchanged to runAction1. Because the state holders are passed by reference, each
 * call works with their values at call time, not at construction.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class TalleVoAppAction1(
    private val scope: CoroutineScope,
    private val selectedPlaylist: MutableState<TvPlaylist?>,
    private val api: NorApi,
    private val token: MutableState<String?>,
    private val seriesParent: MutableState<String?>,
    private val channels: MutableState<List<TvChannel>>,
    private val contentKind: MutableState<TvContentKind>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val selectedSeries: MutableState<TvChannel?>,
    private val searchQuery: MutableState<String>,
    private val selectedGroup: MutableState<String?>,
    private val favorites: MutableState<Set<String>>,
    private val key: String,
    private val pendingAction: MutableState<Any?>,
    private val pendingRefresh: MutableState<Boolean>,
    private val pendingReload: MutableState<Any?>,
) : () -> Unit {
    /**
     * Takes no input of its own and returns nothing; the arguments are positional, so their order
     * must match runAction1's parameter list.
     */
    override fun invoke() {
        runAction1(
            scope,
            selectedPlaylist,
            api,
            token,
            seriesParent,
            channels,
            contentKind,
            context,
            loading,
            status,
            selectedSeries,
            searchQuery,
            selectedGroup,
            favorites,
            key,
            pendingAction,
            pendingRefresh,
            pendingReload,
        )
    }
}
