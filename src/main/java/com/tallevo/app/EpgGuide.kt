package com.tallevo.app

/**
 * Indeksirani TV vodič: programi mapirani normaliziranim XMLTV `id`-em, uz fallback
 * normaliziranim nazivom za kanale kojima id nije usklađen s `tvg-id`-jem.
 */
class EpgGuide {
    val programmes = HashMap<String, MutableList<TvProgram>>()
    val idByName = HashMap<String, String>()

    /**
     * Cache već razriješenih `forChannel` povrata po ključu kanala.
     */
    private val lookup = java.util.concurrent.ConcurrentHashMap<String, List<TvProgram>>()

    /** Normalizirani naziv za fallback mapiranje. */
    private fun normalize(name: String) = normalizeName(name)

    fun add(channelId: String, program: TvProgram) {
        programmes.getOrPut(channelId.lowercase()) { ArrayList() }.add(program)
        programmeCount++
    }

    fun addName(name: String, id: String) {
        // The first id registered for a normalized name wins. Later names that normalize the same
        // way are ignored.
        idByName.putIfAbsent(normalize(name), id.lowercase())
    }

    /** Razriješi program za kanal: točan tvg-id pa normalizirani naziv. Prazno ako nema vodiča. */
    fun forChannel(channel: TvChannel): List<TvProgram> {
        // The NUL separator keeps an epgId and name pair from colliding with another pair whose
        // joined text is the same. A null epgId counts as empty.
        val cacheKey = (channel.epgId.orEmpty()) + "\u0000" + channel.name
        lookup[cacheKey]?.let { return it }
        val byId = channel.epgId?.lowercase()?.let { programmes[it] }
        val resolved = byId
            ?: idByName[normalize(channel.name)]?.let { programmes[it] }
            ?: emptyList()
        lookup[cacheKey] = resolved
        return resolved
    }

    /**
     * Što je trenutno na programu za kanal. Programi su sortirani (vidi `sort()`), pa je to
     * binarna pretraga.
     */
    fun now(channel: TvChannel): TvProgram? {
        val list = forChannel(channel)
        if (list.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Prva stavka koja još nije završila, ako je već počela.
        var lo = 0
        var hi = list.size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val program = list[mid]
            // An end time equal to now counts as finished, so the end is exclusive. A gap between
            // programmes yields null.
            if (program.endMillis <= now) {
                lo = mid + 1
            } else if (program.startMillis <= now) {
                return program
            } else {
                hi = mid - 1
            }
        }
        return null
    }

    /** Sortira i uklanja duplikate programa nakon parsiranja. */
    fun sort() {
        for (list in programmes.values) {
            // distinctBy keeps the first programme added for each start time. Sorting by start
            // lets now() run its binary search.
            val deduped = list.distinctBy { it.startMillis }.sortedBy { it.startMillis }
            list.clear()
            list.addAll(deduped)
        }
        // Recounted because deduplication may have dropped entries that add() counted.
        programmeCount = programmes.values.sumOf { it.size }
    }

    /** Ukupan broj programa. */
    var programmeCount = 0
        private set

    companion object {
        /**
         * For example, "Nova TV HD" becomes "novatv": the quality word goes, then spaces and
         * punctuation.
         */
        fun normalizeName(name: String): String = name.lowercase()
            .replace(NAME_NOISE, "")

        // \p{L} (slova) i \p{N} (brojevi) čuvaju i dijakritike (š, č, ž…).
        private val NAME_NOISE = Regex("\\b(hd|fhd|uhd|4k|sd)\\b|[^\\p{L}\\p{N}]")
    }
}
