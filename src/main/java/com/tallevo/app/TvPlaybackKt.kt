/*
 * Builds the Media3 ExoPlayer used for TV playback and the MediaItems it plays. tvMediaItem picks
 * a MIME type from the channel's manifest type or URL, then turns the channel's DRM fields into a
 * DrmConfiguration. Inline ClearKey keys are normalized to ClearKey license JSON and carried as a
 * base64 license URI behind CLEARKEY_PREFIX. The player from buildTvPlayer spots that prefix in
 * drmSessionManagerFor and serves the keys locally; every other DRM item uses the default
 * provider. Each media request is resolved at open time to merge in StreamHeaders.current, and the
 * remaining functions sort PlaybackException codes for callers.
 */
package com.tallevo.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Marker that tvMediaItem writes into the license URI and drmSessionManagerFor looks for; a URI
 * with this prefix is decoded locally and never fetched.
 */
private const val CLEARKEY_PREFIX = "nor-clearkey:"

/**
 * Sent as the default User-Agent on every HTTP request, including DRM license requests.
 */
const val DEFAULT_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * Media3 ExoPlayer za TV: HTTP sa VLC User-Agentom, zaglavlja trenutne liste po requestu
 * i inline ClearKey ključevi.
 */
@UnstableApi
fun buildTvPlayer(context: Context): ExoPlayer {
    // Cross-protocol redirects let http and https redirect into each other; connect and read give
    // up after 15 s and 20 s.
    val httpFactory = DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(mapOf("User-Agent" to DEFAULT_USER_AGENT))
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
    // Allowing non-IDR keyframes and detecting access units lets TS streams that lack IDR frames
    // or access unit delimiters still find sync points.
    val extractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS,
        )
        .setTsExtractorTimestampSearchBytes(1500 * TsExtractor.TS_PACKET_SIZE)
    // The resolver runs on each DataSpec just before it opens, so headers are read per request
    // rather than once when the player is built.
    val dataSourceFactory = ResolvingDataSource.Factory(DefaultDataSource.Factory(context, httpFactory)) { spec ->
        spec.withCurrentHeaders()
    }
    // License requests use httpFactory directly, so they get the User-Agent and timeouts but not
    // the headers added by the resolver.
    val drmProvider = DefaultDrmSessionManagerProvider().apply { setDrmHttpDataSourceFactory(httpFactory) }
    // The DRM lambda runs once per media item, which lets each item choose inline ClearKey or the
    // default manager.
    val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
        .setDrmSessionManagerProvider { drmSessionManagerFor(drmProvider, it) }
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLoadControl(buildLoadControl())
        .build()
}

@OptIn(UnstableApi::class)
private fun buildLoadControl(): LoadControl {
    // Playback starts after 1.5 s is buffered, or 3 s after a rebuffer, and the buffer is kept
    // between 15 s and 50 s.
    return DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ 15_000,
            /* maxBufferMs = */ 50_000,
            /* bufferForPlaybackMs = */ 1_500,
            /* bufferForPlaybackAfterRebufferMs = */ 3_000,
        )
        .build()
}

/** Dodaje zaglavlja trenutne liste na http(s) zahtjeve. */
@OptIn(UnstableApi::class)
private fun DataSpec.withCurrentHeaders(): DataSpec {
    // Read on every request, so a header change applies to the next segment without rebuilding the
    // player.
    val currentHeaders = StreamHeaders.current
    if (currentHeaders.isEmpty()) return this
    if (!uri.scheme.orEmpty().startsWith("http")) return this
    // Map plus: a current header replaces a request header with the same name.
    return withRequestHeaders(httpRequestHeaders + currentHeaders)
}

/** Pravi ClearKey DRM session iz inline ključeva umjesto licencnog servera. */
@OptIn(UnstableApi::class)
private fun drmSessionManagerFor(
    provider: DefaultDrmSessionManagerProvider,
    mediaItem: MediaItem,
): DrmSessionManager {
    val drm = mediaItem.localConfiguration?.drmConfiguration
    val licenseUri = drm?.licenseUri?.toString().orEmpty()
    if (drm != null && licenseUri.startsWith(CLEARKEY_PREFIX)) {
        // The payload is the ClearKey JSON that tvMediaItem encoded; LocalMediaDrmCallback answers
        // key requests with it instead of calling a server.
        val payload = Base64.decode(
            licenseUri.removePrefix(CLEARKEY_PREFIX),
            Base64.URL_SAFE,
        )
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(LocalMediaDrmCallback(payload))
    }
    // Items with no DRM, or with a real license URL, get the default manager.
    return provider.get(mediaItem)
}

@OptIn(UnstableApi::class)
fun isBehindLiveWindow(error: PlaybackException): Boolean {
    return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
}

@OptIn(UnstableApi::class)
fun isUnknownFormat(error: PlaybackException): Boolean {
    // Only these two parsing codes count; decoder errors return false.
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> true
        else -> false
    }
}

/** Korisničko-prijateljska poruka u zavisnosti od klase playback error-a. */
@OptIn(UnstableApi::class)
fun playbackErrorText(error: PlaybackException): String {
    return when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Nema veze sa serverom kanala. Provjerite internet."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "Provajder je odbio kanal (moguće: istekla linija ili previše uređaja na istoj liniji)."
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "Ovaj uređaj ne može da pusti format ovog kanala."
        else -> "Kanal trenutno ne radi."
    }
}

private fun List<Pair<String, String>>.keysJson(): String {
    val keys = joinToString(",") { it.keyJson() }
    // Wraps the per-key JWKs in the ClearKey license response form with the session type set to
    // temporary.
    return "{\"keys\":[$keys],\"type\":\"temporary\"}"
}

/** JSON mapu kid→key ili listu `kid:key` parova pretvara u ClearKey JSON. */
private fun keysJson(text: String): String? {
    if (text.startsWith("{")) {
        // Text that already has a "keys" array is taken as complete license JSON and passed
        // through unchanged.
        if (text.contains("\"keys\"")) return text
        // A flat object maps kid to key; parse errors or non-string values make runCatching yield
        // null.
        return runCatching {
            JsonParser.parseString(text).asJsonObject.entrySet().map { (kid, key) -> kid to key.asString }
        }.getOrNull()?.keysJson()
    }
    // Otherwise "kid:key" pairs split on commas; for "ab:cd, bad" the part with no colon gets an
    // empty key and is dropped, leaving one pair.
    val pairs = text.split(',').mapNotNull { part ->
        val kid = part.substringBefore(':').trim()
        val key = part.substringAfter(':', "").trim()
        if (kid.isNotEmpty() && key.isNotEmpty()) kid to key else null
    }
    // No usable pair gives null, and the caller then drops the DRM configuration.
    return pairs.takeIf { it.isNotEmpty() }?.keysJson()
}

private fun Pair<String, String>.keyJson(): String {
    val (kid, key) = this
    return JsonObject().apply {
        addProperty("kty", "oct")
        // Both kid and k go through toBase64Url because JWKs need unpadded base64url.
        addProperty("kid", kid.toBase64Url())
        addProperty("k", key.toBase64Url())
    }.toString()
}

/** Hex (sa ili bez crtica) ili base64 vrijednost pretvara u base64url bez paddinga. */
private fun String.toBase64Url(): String {
    val hex = replace("-", "")
    // Dashes are dropped only to test for hex, so a UUID-style kid is handled; for example "0a-1b"
    // becomes bytes 0x0a 0x1b, encoded as "Chs".
    if (hex.length % 2 == 0 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
        val bytes = ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
    // Non-hex input is taken as base64; the original string has its padding stripped and + and /
    // mapped to - and _.
    return trimEnd('=').replace('+', '-').replace('/', '_')
}

fun tvMediaItem(url: String, live: Boolean = false, channel: TvChannel? = null): MediaItem {
    val manifest = channel?.manifestType
    val uri = Uri.parse(url)
    val mimeType = when {
        // The manifest type wins over the URL, and the query string is ignored, so ".../a.mpd?t=1"
        // is DASH.
        manifest == "mpd" || manifest == "dash" || url.substringBefore('?').endsWith(".mpd", ignoreCase = true) ->
            MimeTypes.APPLICATION_MPD
        // A live item with no DASH hint is forced to HLS.
        live || manifest == "hls" || url.contains(".m3u8", ignoreCase = true) ->
            MimeTypes.APPLICATION_M3U8
        else -> null
    }
    return MediaItem.Builder().setUri(uri).setMimeType(mimeType).setDrmConfiguration(channel.drmConfiguration()).build()
}

private fun TvChannel?.drmConfiguration(): MediaItem.DrmConfiguration? {
    val c = this ?: return null
    // A channel with no scheme, or an unknown one below, returns null and plays with no DRM.
    val scheme = c.drmScheme ?: return null
    val rawLicense = c.drmLicense?.trim().orEmpty()
    val uuid = when (scheme) {
        "widevine" -> C.WIDEVINE_UUID
        "clearkey" -> C.CLEARKEY_UUID
        "playready" -> C.PLAYREADY_UUID
        else -> return null
    }
    val builder = MediaItem.DrmConfiguration.Builder(uuid).setMultiSession(true)
    // Any scheme may use an http(s) license URL, which the default manager then fetches.
    if (rawLicense.startsWith("http", ignoreCase = true)) {
        builder.setLicenseUri(rawLicense)
    } else if (scheme == "clearkey" && rawLicense.isNotEmpty()) {
        val json = keysJson(rawLicense) ?: return null
        // The JSON is base64 encoded with padding kept; drmSessionManagerFor decodes it with the
        // same URL_SAFE flag.
        builder.setLicenseUri(CLEARKEY_PREFIX + Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP))
    }
    // License request headers are set whichever license form was used.
    c.drmHeaders?.let { builder.setLicenseRequestHeaders(it) }
    return builder.build()
}
