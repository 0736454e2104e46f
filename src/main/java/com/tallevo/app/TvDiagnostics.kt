/*
 * Turns ExoPlayer failures and live player state into user-facing diagnostic text for an info
 * panel, computing everything from data already on the device. classifyProblem reduces a
 * PlaybackException to a StreamProblem that carries a fault category, a reason sentence, the error
 * code's constant name and any HTTP status. diagnosticItems builds the panel in a fixed order:
 * verdict, channel, picture and sound, then device. It mixes the last problem, run counter and
 * last channel name held by PlaybackDiagnostics with live player, memory and disk readings.
 * safeHost and streamFormat shorten a stream URL into display text for that panel.
 */
package com.tallevo.app

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

// ════════════════════════════════════════════════════════════════════════
// DIJAGNOSTIKA
// Sve ispod je lokalno računanje nad postojećim podacima — bez mreže.
// ════════════════════════════════════════════════════════════════════════

fun classifyProblem(error: PlaybackException): StreamProblem {
    // Walks the cause chain, starting at the exception's cause rather than the exception itself,
    // and keeps the first InvalidResponseCodeException. This is the only place an actual HTTP
    // status number can be recovered. When no link in the chain has that type, the result is null.
    val http = generateSequence(error.cause) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
    // Turns the numeric code into its constant name so the panel can show a readable code. Codes
    // not listed fall through to the else branch.
    val errorCode = when (error.errorCode) {
        PlaybackException.ERROR_CODE_DISCONNECTED -> "ERROR_CODE_DISCONNECTED"
        PlaybackException.ERROR_CODE_NOT_SUPPORTED -> "ERROR_CODE_NOT_SUPPORTED"
        PlaybackException.ERROR_CODE_PERMISSION_DENIED -> "ERROR_CODE_PERMISSION_DENIED"
        PlaybackException.ERROR_CODE_BAD_VALUE -> "ERROR_CODE_BAD_VALUE"
        PlaybackException.ERROR_CODE_INVALID_STATE -> "ERROR_CODE_INVALID_STATE"
        PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
        PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"
        PlaybackException.ERROR_CODE_CONTENT_ALREADY_PLAYING -> "ERROR_CODE_CONTENT_ALREADY_PLAYING"
        PlaybackException.ERROR_CODE_END_OF_PLAYLIST -> "ERROR_CODE_END_OF_PLAYLIST"
        PlaybackException.ERROR_CODE_SETUP_REQUIRED -> "ERROR_CODE_SETUP_REQUIRED"
        PlaybackException.ERROR_CODE_SKIP_LIMIT_REACHED -> "ERROR_CODE_SKIP_LIMIT_REACHED"
        PlaybackException.ERROR_CODE_NOT_AVAILABLE_IN_REGION -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION"
        PlaybackException.ERROR_CODE_PARENTAL_CONTROL_RESTRICTED -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED"
        PlaybackException.ERROR_CODE_CONCURRENT_STREAM_LIMIT -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT"
        PlaybackException.ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED"
        PlaybackException.ERROR_CODE_AUTHENTICATION_EXPIRED -> "ERROR_CODE_AUTHENTICATION_EXPIRED"
        PlaybackException.ERROR_CODE_UNSPECIFIED -> "ERROR_CODE_UNSPECIFIED"
        PlaybackException.ERROR_CODE_REMOTE_ERROR -> "ERROR_CODE_REMOTE_ERROR"
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
        PlaybackException.ERROR_CODE_TIMEOUT -> "ERROR_CODE_TIMEOUT"
        PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> "ERROR_CODE_IO_NO_PERMISSION"
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "ERROR_CODE_DECODER_INIT_FAILED"
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> "ERROR_CODE_DECODER_QUERY_FAILED"
        PlaybackException.ERROR_CODE_DECODING_FAILED -> "ERROR_CODE_DECODING_FAILED"
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED"
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED"
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED -> "ERROR_CODE_DRM_UNSPECIFIED"
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
        PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR -> "ERROR_CODE_DRM_CONTENT_ERROR"
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
        PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
        PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "ERROR_CODE_DRM_SYSTEM_ERROR"
        PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED -> "ERROR_CODE_DRM_DEVICE_REVOKED"
        PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
        else -> when {
            // Codes at or above CUSTOM_ERROR_CODE_BASE are reported generically, and any other
            // unlisted number is labelled invalid.
            error.errorCode >= PlaybackException.CUSTOM_ERROR_CODE_BASE -> "custom error code"
            else -> "invalid error code"
        }
    }
    // An HTTP status found in the cause chain takes priority over the error code. For example, a
    // failure coded ERROR_CODE_IO_BAD_HTTP_STATUS that wraps a 429 response gets the specific "too
    // many connections" text with status 429. The same code without a wrapped response only gets
    // the generic "provider refused" line, with a null status.
    return when {
        http != null -> {
            val status = http.responseCode
            val reason = when (status) {
                // 401 and 403 share one message. In both cases the provider rejected the line's
                // credentials or its device limit.
                403, 401 -> "Provajder je odbio pristup (HTTP $status): linija je istekla, pogrešni podaci ili previše uređaja na istoj liniji."
                404, 410 -> "Kanal ne postoji kod provajdera (HTTP $status): provajder ga je uklonio ili promijenio."
                // 429, 458 and 509 are all treated as the provider's connection limit on the line.
                429, 458, 509 -> "Previše veza na liniji (HTTP $status): na ovoj liniji gleda više uređaja nego što provajder dozvoljava."
                in 500..599 -> "Server provajdera ima problem (HTTP $status). Kod aplikacije nije greška."
                else -> "Provajder je vratio grešku HTTP $status."
            }
            // Every HTTP failure is blamed on the provider, even 5xx. The code name string is
            // passed as both the third and the fifth argument.
            StreamProblem(Fault.PROVIDER, reason, errorCode, status, errorCode)
        }
        else -> when (error.errorCode) {
            // Without an HTTP response, the error code alone picks the category. Connection
            // failures and timeouts are the only cases classed as NETWORK.
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                StreamProblem(Fault.NETWORK, "Nema veze sa serverom kanala: provjerite internet ili je server provajdera nedostupan.", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                StreamProblem(Fault.NETWORK, "Server kanala ne odgovara na vrijeme (spor internet ili preopterećen provajder).", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
                StreamProblem(Fault.PROVIDER, "Provajder je odbio kanal.", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND, PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
                StreamProblem(Fault.PROVIDER, "Provajder ne šalje video na ovoj adresi.", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW ->
                StreamProblem(Fault.PROVIDER, "Prijenos uživo je preskočio (provajder kasni).", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                StreamProblem(Fault.PROVIDER, "Provajder šalje oštećen ili nepotpun video.", errorCode, null, errorCode)
            // Unsupported containers or manifests count as a DEVICE fault, because the player
            // cannot read the format. Malformed ones, on the line above, are blamed on the
            // provider.
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
                StreamProblem(Fault.DEVICE, "Format ovog kanala player ne prepoznaje.", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ->
                StreamProblem(Fault.DEVICE, "TV ne može pokrenuti dekoder za ovaj video (zauzet dekoder ili premalo memorije).", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
                StreamProblem(Fault.DEVICE, "Ovaj TV ne podržava video format kanala (npr. HEVC/4K na slabijem uređaju).", errorCode, null, errorCode)
            PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ->
                StreamProblem(Fault.DEVICE, "TV nije uspio dekodirati video ili zvuk.", errorCode, null, errorCode)
            // Svi DRM kodovi (6000–6999)
            in 6000..6999 ->
                StreamProblem(Fault.PROVIDER, "Zaštita kanala (DRM) nije prošla: licenca provajdera nije odobrena.", errorCode, null, errorCode)
            else ->
                StreamProblem(Fault.UNKNOWN, error.message ?: "Kanal se nije mogao pustiti.", errorCode, null, errorCode)
        }
    }
}

/** Sve stavke panela Info — Zaključak prvi, pa ostalo. */
fun diagnosticItems(context: Context, player: ExoPlayer, channel: TvChannel?, url: String?): List<PanelItem> {
    val out = mutableListOf<PanelItem>()
    // Reads the last recorded problem from the shared PlaybackDiagnostics holder. Nothing here
    // clears it, so it may describe an earlier failure.
    val problem = PlaybackDiagnostics.lastProblem
    val playing = player.isPlaying
    // Active playback overrides any stored problem, so a problem from before a successful retry is
    // not reported. When the player is idle and nothing is stored, the verdict is UNKNOWN.
    val fault = if (playing) Fault.NONE else (problem?.fault ?: Fault.UNKNOWN)

    out += PanelItem("Zaključak", header = true)
    out += PanelItem(when (fault) {
        Fault.NONE -> "✓ Kanal radi. Ako zapinje, pogledajte bafer i mrežu ispod."
        Fault.PROVIDER -> "Problem je kod PROVAJDERA, ne kod aplikacije ni TV-a."
        Fault.NETWORK -> "Problem je u MREŽI (internet ili put do servera provajdera)."
        Fault.DEVICE -> "Problem je na UREĐAJU (TV ne može pustiti ovaj format)."
        // Within UNKNOWN, the text separates "still loading" (STATE_BUFFERING) from "no error
        // recorded".
        Fault.UNKNOWN -> if (player.playbackState == Player.STATE_BUFFERING) "Učitava se… ako dugo traje, provajder ili mreža su spori." else "Nema zabilježene greške."
    })
    // The reason and code lines appear only when the verdict came from the stored problem, that
    // is, when it is not playing.
    if (problem != null && !playing) {
        out += PanelItem(problem.reason)
        // The HTTP part is added only when a status was captured, for example "Kod greške:
        // ERROR_CODE_IO_BAD_HTTP_STATUS · HTTP 403".
        out += PanelItem("Kod greške: ${problem.errorCode}${problem.httpStatus?.let { " · HTTP $it" } ?: ""}")
    }

    out += PanelItem("Kanal", header = true)
    // The name falls back from the channel object to the last remembered channel name, and then to
    // a dash when that is blank.
    out += PanelItem(channel?.name ?: PlaybackDiagnostics.lastChannel.ifBlank { "—" })
    // Server and stream-type lines are skipped entirely when no URL is known.
    if (url != null) {
        out += PanelItem("Server: ${safeHost(url)}")
        out += PanelItem("Vrsta: ${streamFormat(url, channel)}")
    }

    val v = player.videoFormat
    val a = player.audioFormat
    out += PanelItem("Slika i zvuk", header = true)
    out += PanelItem(v?.let {
        // Drops the MIME prefix, so "video/avc" is shown as "avc".
        val codec = it.sampleMimeType?.substringAfter('/') ?: "?"
        // frameRate and bitrate are shown only when positive, because unknown values are not
        // positive. A bitrate of 4500000 is shown as "4500 kbit/s" after integer division.
        val fps = if (it.frameRate > 0f) " · ${it.frameRate.toInt()} fps" else ""
        val bps = if (it.bitrate > 0) " · ${it.bitrate / 1000} kbit/s" else ""
        "Video: $codec ${it.width}×${it.height}$fps$bps"
    } ?: "Video: —")
    out += PanelItem(a?.let {
        val codec = it.sampleMimeType?.substringAfter('/') ?: "?"
        "Zvuk: $codec · ${it.channelCount} kan. · ${it.sampleRate} Hz"
    } ?: "Zvuk: —")
    // The decoder counters are null until a video decoder exists, so the count reads 0 before
    // playback starts.
    val dropped = player.videoDecoderCounters?.droppedBufferCount ?: 0
    val bufferedMs = player.totalBufferedDuration
    // Integer division truncates the buffer, so 2999 ms is shown as "2 s".
    out += PanelItem("Bafer: ${bufferedMs / 1000} s · preskočenih sličica: $dropped")

    out += PanelItem("Uređaj", header = true)
    val mi = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi)
    // Bytes are converted to whole megabytes by dividing by 1048576, truncating any remainder.
    val freeMemMb = mi.availMem / (1024 * 1024)
    val freeDiskMb = context.filesDir.usableSpace / (1024 * 1024)
    out += PanelItem("${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} · NOR IPTV 1.9.2")
    out += PanelItem("Slobodna memorija: $freeMemMb MB" + if (mi.lowMemory) " ⚠ premalo" else "")
    // Free storage under 200 MB gets a warning mark. The check uses the app's own files directory
    // volume.
    out += PanelItem("Slobodan prostor: $freeDiskMb MB" + if (freeDiskMb < 200) " ⚠ premalo" else "")
    out += PanelItem("Greške u ovom pokretanju: ${PlaybackDiagnostics.problemsThisRun}")
    return out
}

/**
 * Keeps only the scheme, "://", the host and an explicit port. This drops any user info, path and
 * query, such as credentials embedded in the URL. A URL with port 8080 keeps ":8080". Uri reports
 * a missing port as -1, and the positivity check removes it. A missing scheme or host is simply
 * left out by listOfNotNull. Any exception while parsing gives an empty string.
 */
fun safeHost(url: String): String = runCatching {
    val u = Uri.parse(url)
    listOfNotNull(u.scheme, "://", u.host, u.port.takeIf { it > 0 }?.let { ":$it" }).joinToString("")
}.getOrDefault("")

fun streamFormat(url: String, channel: TvChannel?): String {
    // Removing the query and lowercasing lets the extension checks match links like
    // "...M3U8?token=x".
    val clean = url.substringBefore('?').lowercase()
    return when {
        // Protocol checks run first, against the raw URL and ignoring case, so an RTSP or RTMP
        // address is never classified by its extension.
        url.startsWith("rtsp", true) -> "RTSP"
        url.startsWith("rtmp", true) -> "RTMP"
        // DASH is tested before HLS. A channel whose manifestType is "mpd" is therefore labelled
        // DASH even when its URL ends in .m3u8.
        channel?.manifestType == "mpd" || clean.endsWith(".mpd") -> "DASH"
        clean.endsWith(".m3u8") || channel?.manifestType == "hls" -> "HLS"
        clean.endsWith(".ts") -> "MPEG-TS"
        // Plain files show their extension, so a URL ending in ".mkv" is shown as "Datoteka
        // (mkv)".
        clean.endsWith(".mp4") || clean.endsWith(".mkv") -> "Datoteka (${clean.substringAfterLast('.')})"
        else -> "nepoznat (prepoznaje player)"
    } + (channel?.drmScheme?.let { " · DRM $it" } ?: "")
}
