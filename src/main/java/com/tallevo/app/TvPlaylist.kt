/*
 * Holds one playlist's id, display name, kind and optional EPG URLs.
 */
package com.tallevo.app

data class TvPlaylist(
    val id: String,
    val name: String,
    val kind: String,
    val epgUrls: List<String>? = null,
)
