/*
 * Bundles a list of channels with the updatedAt value stored alongside them.
 */
package com.tallevo.app

data class CachedPlaylistResult(val items: List<TvChannel>, val updatedAt: Long)
