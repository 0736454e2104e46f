/*
 * Holds one playlist's cached items of one content kind with their update time.
 */
package com.tallevo.app

internal data class CachedPlaylist(
    val playlistId: String,
    val contentKind: TvContentKind,
    val updatedAt: Long,
    val items: List<TvChannel>,
)
