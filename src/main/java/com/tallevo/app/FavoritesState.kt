package com.tallevo.app

import androidx.compose.runtime.compositionLocalOf

/** Stanje favorita: provjera je li kanal favorit, prebacivanje i preuređivanje. */
class FavoritesState(
    private val playlistId: String?,
    val order: List<String>,
    private val onToggle: (String, TvChannel) -> Unit,
    private val onMove: (String, Int) -> Unit = { _, _ -> },
) {
    val keys = order.toSet()

    /** Indeks u rasporedu favorita — za sortiranje. */
    private val position = order.withIndex().associate { it.value to it.index }

    // The key pairs the playlist id with the channel URL. The same URL in two playlists gives two
    // separate favourites.
    private fun key(channel: TvChannel) = "$playlistId|${channel.url}"

    // With a null playlistId nothing is a favourite, and toggle and move do nothing.
    fun isFavorite(channel: TvChannel) = playlistId != null && key(channel) in keys

    fun toggle(channel: TvChannel) {
        if (playlistId != null) onToggle(key(channel), channel)
    }

    /** Pomiče kanal za `delta` mjesta (-1 gore, +1 dolje). */
    fun move(channel: TvChannel, delta: Int) {
        if (playlistId != null) onMove(key(channel), delta)
    }

    /** Kanali poredani po rasporedu favorita; oni izvan rasporeda idu na kraj. */
    fun sorted(channels: List<TvChannel>): List<TvChannel> =
        channels.sortedBy { position[key(it)] ?: Int.MAX_VALUE }

    companion object {
        /** Promijeni raspored nakon pomicanja jednog kanala za `delta` (-1 gore / +1 dolje). */
        fun moved(order: List<String>, key: String, delta: Int): List<String> {
            // The prefix is everything up to the first '|', which is the playlist part of the key.
            val listKey = key.substringBefore('|') + "|"
            // Zamjena se radi samo među stavkama ove liste; zatim se one vraćaju na svoja
            // mjesta u `order` (stavke izvan ovoga popisa drže svoje mjesto).
            val cur = order.filter { it.startsWith(listKey) }.toMutableList()
            val i = cur.indexOf(key)
            val j = i + delta
            // An unknown key, or a move past either end, returns the order unchanged.
            if (i < 0 || j < 0 || j >= cur.size) return order
            java.util.Collections.swap(cur, i, j)
            val swapped = cur.iterator()
            // The iterator yields exactly as many items as the filter matched, one for each
            // prefixed slot.
            return order.map { if (it.startsWith(listKey)) swapped.next() else it }
        }
    }
}

/** Favourites provided to the composition; null when none are set (no stars, red key does nothing). */
val LocalFavorites = compositionLocalOf<FavoritesState?> { null }

/**
 * Whether [channel] belongs to [group]: "Sve" holds everything, the special groups hold favourites,
 * titles in progress and new entries, any other group its own channels.
 */
internal fun inGroup(channel: TvChannel, group: String, favorites: FavoritesState?): Boolean = when (group) {
    "Sve" -> true
    "★ Favoriti" -> favorites?.isFavorite(channel) == true
    CONTINUE_GROUP -> ResumeStore.inProgress(channel)
    "🆕 Novo" -> isNew(channel)
    else -> channel.group == group
}

/**
 * The group list with the special groups put right after "Sve": "★ Favoriti", "▶ Nastavi gledati"
 * and "🆕 Novo", each only when at least one of [channels] belongs to it.
 */
internal fun List<String>.withFavoritesGroup(channels: List<TvChannel>, favorites: FavoritesState?): List<String> {
    val special = listOf("★ Favoriti", CONTINUE_GROUP, "🆕 Novo")
        .filter { group -> channels.any { inGroup(it, group, favorites) } }
    val after = indexOf("Sve") + 1
    return take(after) + special + drop(after)
}
