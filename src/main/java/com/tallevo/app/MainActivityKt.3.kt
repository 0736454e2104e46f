@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package com.tallevo.app

import android.content.Context
import android.graphics.Color
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private fun isSearchActive(state: MutableState<Boolean>) = state.value

private fun setSearchActive(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun clearSearchAndNotify(
    onSearchChange: (String) -> Unit,
    isSearchActive: MutableState<Boolean>
) {
    // The field is closed before the empty query is sent.
    setSearchActive(isSearchActive, false)
    onSearchChange("")
}

private fun readChannelMap(state: State<Map<String, String>>) = state.value

private fun readQuery(state: MutableState<String>) = state.value

private fun writeQuery(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

// Opens the search field when it is closed and the query is blank; otherwise closes it and clears the query.
private fun toggleSearchOnBlank(
    query: String,
    onQueryChange: (String) -> Unit,
    isSearchActive: MutableState<Boolean>
) {
    if (!isSearchActive(isSearchActive) && query.isBlank()) {
        setSearchActive(isSearchActive, true)
    } else {
        setSearchActive(isSearchActive, false)
        onQueryChange("")
    }
}

internal fun buildChannelGroupItems(
    groups: List<String>,
    rules: CategoryRules?,
    selectedGroup: String,
    refreshing: Boolean,
    onGroupSelected: (String) -> Unit,
    scope: LazyListScope
) {
    scope.items(
        count = groups.size,
        key = { index -> groups[index] },
        itemContent = liveChannelGroupItemsKey3(groups, rules, selectedGroup, refreshing, onGroupSelected)
    )
}

private fun liveChannelGroupItemsKey3(
    groups: List<String>,
    rules: CategoryRules?,
    selectedGroup: String,
    refreshing: Boolean,
    onGroupSelected: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit =
    { index -> LiveChannelGroupItem(groups, index, rules, selectedGroup, refreshing, onGroupSelected) }

internal fun buildChannelGrid(
    columns: List<TvChannel>,
    selected: TvChannel?,
    onClick: (TvChannel) -> Unit,
    focusRequester: FocusRequester,
    scope: LazyGridScope
) {
    scope.items(
        count = columns.size,
        key = { index -> channelGridKey(columns, index) },
        itemContent = liveChannelGridContent(columns, selected, onClick, focusRequester)
    )
}

private fun liveChannelGridContent(
    columns: List<TvChannel>,
    selected: TvChannel?,
    onClick: (TvChannel) -> Unit,
    focusRequester: FocusRequester
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index -> LiveChannelGridItem(columns, index, selected, onClick, focusRequester) }

/**
 * The key joins group, name and URL, so the same channel name in two groups or with two URLs gets
 * its own grid slot; Compose rejects duplicate keys, so two entries matching in all three fields
 * would fail. Example: "Sports:Live:u1".
 */
private fun channelGridKey(
    columns: List<TvChannel>,
    index: Int
) = columns[index].let { "${it.group}:${it.name}:${it.url}" }

internal fun buildChannelList(
    visibleItems: List<TvChannel>,
    selected: TvChannel?,
    guide: EpgGuide?,
    minuteTick: Long,
    selectedGroup: String,
    favoritesState: FavoritesState?,
    focusRequester: FocusRequester,
    tvKind: TvContentKind,
    onClick: (TvChannel) -> Unit,
    programmeMatches: State<Map<String, String>>,
    movingUrl: MutableState<String?>,
    scope: LazyListScope
) {
    scope.items(
        count = visibleItems.size,
        key = { channelItemKey(visibleItems[it].group, visibleItems[it].name, visibleItems[it].url) },
        itemContent = liveChannelListContent(
            visibleItems = visibleItems,
            selected = selected,
            guide = guide,
            minuteTick = minuteTick,
            selectedGroup = selectedGroup,
            favoritesState = favoritesState,
            focusRequester = focusRequester,
            tvKind = tvKind,
            onClick = onClick,
            programmeMatches = programmeMatches,
            movingUrl = movingUrl
        )
    )
}

private fun liveChannelListContent(
    visibleItems: List<TvChannel>,
    selected: TvChannel?,
    guide: EpgGuide?,
    minuteTick: Long,
    selectedGroup: String,
    favoritesState: FavoritesState?,
    focusRequester: FocusRequester,
    tvKind: TvContentKind,
    onClick: (TvChannel) -> Unit,
    programmeMatches: State<Map<String, String>>,
    movingUrl: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    LiveChannelRow(
        visibleItems, index, selected, guide, minuteTick, selectedGroup, favoritesState, focusRequester,
        tvKind, onClick, programmeMatches, movingUrl,
    )
}

/**
 * Uses the same "group:name:url" format as the grid key, so a channel has one identity in both the
 * list and the grid layouts.
 */
private fun channelItemKey(
    group: String,
    name: String,
    url: String
) = "$group:$name:$url"

@UnstableApi
private fun createPlayerView(
    player: ExoPlayer,
    viewContext: Context
) = PlayerView(viewContext).apply {
    // The built-in playback controls are turned off, so this view only shows video.
    useController = false
    // The shutter and background are both black, so the area before the first frame and around the
    // video looks the same.
    setShutterBackgroundColor(Color.BLACK)
    setBackgroundColor(Color.BLACK)
    this.player = player
}

private fun bindPlayer(
    player: ExoPlayer,
    playerView: PlayerView
) {
    playerView.player = player
}

private fun selectChannel(
    onChannelPicked: (TvChannel) -> Unit,
    channel: TvChannel
) {
    onChannelPicked(channel)
}

@UnstableApi
private fun createPlayerViewForChannel(
    player: ExoPlayer,
    viewContext: Context
) = PlayerView(viewContext).apply {
    useController = false
    setShutterBackgroundColor(Color.BLACK)
    setBackgroundColor(Color.BLACK)
    this.player = player
}

private fun bindPlayerForChannel(
    player: ExoPlayer,
    playerView: PlayerView
) {
    playerView.player = player
}
