package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import com.google.gson.JsonObject
import com.google.gson.JsonParser

// Resume points keyed by stream URL, kept in Compose state and persisted as
// JSON in SharedPreferences.
object ResumeStore {
    private const val STORE = "nor_resume"
    private const val MAX_ITEMS = 300

    /**
     * neverEqualPolicy makes every assignment count as a change, even an equal map.
     * seriesLastWatched depends on each assignment being a new instance.
     */
    private val pointsState = mutableStateOf<Map<String, ResumePoint>>(emptyMap(), neverEqualPolicy())
    private var loaded = false
    private var seriesFor: Map<String, ResumePoint>? = null
    private var seriesCache: Map<String, Long> = emptyMap()

    // Per-SERIES "watched recently" index, derived from the per-episode
    // points map. Recomputed only when the points map instance changes, so
    // repeated reads are O(1) instead of O(points) per call.
    private fun seriesLastWatched(): Map<String, Long> {
        val pts = points
        // Identity check, not equality. Every setPoints stores a new map, so the cache is rebuilt
        // after each save or load.
        if (seriesFor !== pts) {
            val m = HashMap<String, Long>()
            for (p in pts.values) {
                val sid = p.seriesId ?: continue
                // Keeps the newest atMillis per series. Points with no seriesId never count toward
                // any series.
                if (p.atMillis > (m[sid] ?: 0L)) m[sid] = p.atMillis
            }
            seriesCache = m
            seriesFor = pts
        }
        return seriesCache
    }

    private fun setPoints(map: Map<String, ResumePoint>) {
        pointsState.value = map
    }

    fun get(url: String): ResumePoint? = points[url]

    val points: Map<String, ResumePoint> get() = pointsState.value

    // True when the channel (or, for a series, any of its episodes) has a saved resume point.
    fun inProgress(channel: TvChannel): Boolean = lastWatched(channel) != null

    // Time of the most recent saved resume point; null for live channels or when nothing was saved.
    fun lastWatched(channel: TvChannel): Long? {
        if (channel.isLive) return null
        return if (channel.isSeries) seriesLastWatched()[channel.seriesId] else points[channel.url]?.atMillis
    }

    fun load(context: Context) {
        // Only the first call reads storage. Later calls do nothing, whatever context they pass.
        if (loaded) return
        loaded = true
        // Any parse failure, such as bad JSON or a missing "p", "d" or "t", drops the whole stored
        // map to empty rather than throwing.
        setPoints(runCatching {
            val json = context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString("points", null) ?: return@runCatching emptyMap()
            JsonParser.parseString(json).asJsonObject.entrySet().associate { (url, value) ->
                val item = value.asJsonObject
                url to ResumePoint(
                    positionMs = item.get("p").asLong,
                    durationMs = item.get("d").asLong,
                    atMillis = item.get("t").asLong,
                    seriesId = item.get("s")?.takeIf { !it.isJsonNull }?.asString
                )
            }
        }.getOrDefault(emptyMap()))
    }

    fun save(context: Context, channel: TvChannel, positionMs: Long, durationMs: Long) {
        if (channel.isLive || durationMs <= 0) return
        val next = points.toMutableMap()
        // For a 3_600_000 ms duration the upper cut is 3_420_000 ms. Positions under 30 s or past
        // 95% clear the point instead of storing it.
        if (positionMs < 30_000 || positionMs > durationMs * 0.95) {
            // If there was nothing to remove, the state is unchanged, so neither the map nor
            // storage is rewritten.
            if (next.remove(channel.url) == null) return
        } else {
            next[channel.url] = ResumePoint(
                positionMs = positionMs,
                durationMs = durationMs,
                atMillis = System.currentTimeMillis(),
                seriesId = channel.seriesId
            )
        }
        // Keep the most recently active MAX_ITEMS entries.
        setPoints(next.entries
            .sortedByDescending { it.value.atMillis }
            .take(MAX_ITEMS)
            // LinkedHashMap so iteration order is newest first.
            .associateTo(LinkedHashMap()) { it.key to it.value })
        // Built from the trimmed map, so the stored JSON holds at most MAX_ITEMS entries. The keys
        // must match those read in load.
        val payload = JsonObject()
        points.forEach { (url, point) ->
            payload.add(url, JsonObject().apply {
                addProperty("p", point.positionMs)
                addProperty("d", point.durationMs)
                addProperty("t", point.atMillis)
                point.seriesId?.let { addProperty("s", it) }
            })
        }
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("points", payload.toString()).apply()
    }
}
