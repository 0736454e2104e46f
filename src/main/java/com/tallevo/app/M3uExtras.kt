package com.tallevo.app

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.URLDecoder

/**
 * Collects the per-channel # lines and attributes of an M3U (EXTVLCOPT, KODIPROP,
 * EXTHTTP and the catchup-* attributes) and folds them into a channel.
 */
class M3uExtras {
    val headers = LinkedHashMap<String, String>()
    var drmScheme: String? = null
    var drmLicense: String? = null
    val drmHeaders = LinkedHashMap<String, String>()
    var manifestType: String? = null
    var catchupMode: String? = null
    var catchupSource: String? = null
    var archiveDays = 0

    fun clear() {
        headers.clear()
        drmScheme = null
        drmLicense = null
        drmHeaders.clear()
        manifestType = null
        catchupMode = null
        catchupSource = null
        archiveDays = 0
    }

    /** Fold these extras into the channel being produced. */
    fun channelFields(base: TvChannel): TvChannel {
        val mergedHeaders = (base.headers.orEmpty() + headers).ifEmpty { null }
        val catchup = catchupMode ?: if (catchupSource != null) "default" else null
        // A catch-up mode or source without a day count gets a week.
        val days = when {
            archiveDays > 0 -> archiveDays
            catchup != null || catchupSource != null -> 7
            else -> base.archiveDays
        }
        return base.copy(
            headers = mergedHeaders,
            drmScheme = drmScheme,
            drmLicense = drmLicense,
            drmHeaders = drmHeaders.toMap().ifEmpty { null },
            manifestType = manifestType,
            catchupMode = catchup,
            archiveDays = days,
            catchupSource = catchupSource,
        )
    }

    private fun putHeader(name: String, value: String) {
        val n = name.trim()
        if (n.isEmpty() || value.isBlank() || n.length > 64 || value.length > 1024) return
        headers[n] = value.trim()
    }

    fun readAttribute(key: String, value: String) {
        when (key.lowercase()) {
            "catchup-type", "catchup" -> catchupMode = value.lowercase().ifBlank { null }
            "catchup-days", "tvg-rec" -> value.toIntOrNull()?.takeIf { it > 0 }?.let { archiveDays = it }
            "catchup-source" -> catchupSource = value.ifBlank { null }
            "http-user-agent", "user-agent" -> putHeader("User-Agent", value)
            "http-referrer", "http-referer", "referrer", "referer" -> putHeader("Referer", value)
            "timeshift" -> value.toIntOrNull()?.takeIf { it > 0 }?.let { days ->
                archiveDays = days
                if (catchupMode == null) catchupMode = "shift"
            }
        }
    }

    /** Returns true if the line was one of the # option lines read here, whether or not its option is used. */
    fun readOptionLine(line: String): Boolean {
        when {
            // EXTHTTP carries the whole thing as a JSON object on the line.
            line.startsWith("#EXTHTTP:", true) -> {
                val obj = runCatching {
                    JsonParser.parseString(line.substring(9).trim()).asJsonObject
                }.getOrNull() ?: return true
                for ((k, v) in obj.entrySet()) {
                    if (v is JsonPrimitive) putHeader(k, v.asString)
                }
            }
            line.startsWith("#EXTVLCOPT:", true) -> {
                val text = line.substring(11).trim()
                val key = text.substringBefore('=').trim()
                val value = text.substringAfter('=', "").trim()
                when (key.lowercase()) {
                    "http-user-agent" -> putHeader("User-Agent", value)
                    "http-referrer", "http-referer" -> putHeader("Referer", value)
                    "http-origin" -> putHeader("Origin", value)
                }
            }
            // KODIPROP:inputstream.adaptive.* carries the DRM settings. The property name is matched
            // however it is cased, and the value is whatever follows the *first* '='.
            line.startsWith("#KODIPROP:", true) -> {
                val text = line.substring(10).trim()
                val key = text.substringBefore('=').trim()
                val value = text.substringAfter('=', "").trim()
                when (key.lowercase()) {
                    "inputstream.adaptive.license_type" -> drmScheme =
                        when {
                            value.contains("widevine", true) -> "widevine"
                            value.contains("clearkey", true) -> "clearkey"
                            value.contains("playready", true) -> "playready"
                            else -> null
                        }
                    "inputstream.adaptive.manifest_type" -> manifestType = value.lowercase()
                    "inputstream.adaptive.license_key" -> readLicenseKey(value)
                    "inputstream.adaptive.common_headers",
                    "inputstream.adaptive.stream_headers" -> readHeaderString(value).forEach { (k, v) -> putHeader(k, v) }
                }
            }
            else -> return false
        }
        return true
    }

    /** "URL|Header=Value" or a bare ClearKey "kid:key". */
    private fun readLicenseKey(value: String) {
        if (value.isBlank()) return
        val parts = value.split("|")
        val first = parts[0].trim()
        if (first.startsWith("http", true)) {
            drmLicense = first
            parts.getOrNull(1)?.let { drmHeaders += readHeaderString(it) }
        } else {
            drmLicense = first
            if (drmScheme == null) drmScheme = "clearkey"
        }
    }

    companion object {
        /** "User-Agent=Foo&Referer=Bar" with percent-encoding. */
        fun readHeaderString(text: String): Map<String, String> =
            text.split("&").mapNotNull { part ->
                val k = part.substringBefore('=').trim()
                val v = part.substringAfter('=', "").trim()
                if (k.isEmpty() || v.isEmpty()) null
                else k to runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
            }.toMap()

        /** Appended pipe-headers: "http://url|User-Agent=Foo&Referer=Bar". */
        fun splitPipeHeaders(line: String): Pair<String, Map<String, String>> {
            val p = line.indexOf('|')
            if (p < 0) return line to emptyMap()
            val url = line.substring(0, p).trim()
            val hdrs = readHeaderString(line.substring(p + 1))
            return url to hdrs
        }
    }
}

// Catch-up (archive) URLs for M3U channels, from the `catchup` attribute. Supported modes:
//   - `catchup="shift"` / `timeshift`: adds `?utc=START&lutc=NOW` to the channel URL.
//   - `catchup="flussonic"` / `fs` / `flussonic-hls` / `flussonic-ts`: turns `*.m3u8` into
//     `*-START-DURATION.m3u8` (Flussonic archive) and `*/mpegts` into `*/timeshift_abs-START.ts`.
//   - `catchup="append"`: appends the filled-in `catchup-source` to the channel URL.
//   - `catchup="xc"`: no URL is built here.
//   - Any other mode with a `catchup-source` template holding placeholders (`{utc}`, `{start}`,
//     `{end}`, `{utcend}`, `{duration}`, `{offset}`), the fullest form (it also takes Y / m / d /
//     H / M / S in tokens such as `{utc:Y-m-d}`).
// Returns a URL ready to play, or null when the channel has no catch-up or no valid URL can be
// built for the requested range.
fun m3uCatchupUrl(channel: TvChannel, startMillis: Long, endMillis: Long): String? {
    val mode = channel.catchupMode ?: return null
    val startSec = startMillis / 1000
    val endSec = endMillis / 1000
    val nowSec = System.currentTimeMillis() / 1000
    val durationSec = (endSec - startSec).coerceAtLeast(60)
    when (mode) {
        "timeshift", "shift" -> {
            val sep = if (channel.url.contains('?')) "&" else "?"
            return "${channel.url}${sep}utc=$startSec&lutc=$nowSec"
        }
        "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> {
            val base = channel.url.substringBefore('?')
            val q = channel.url.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
            return when {
                base.endsWith(".m3u8") -> {
                    val pre = base.substringBeforeLast('/')
                    val file = base.substringAfterLast('/', base).substringBeforeLast('.')
                    "$pre/$file-$startSec-$durationSec.m3u8$q"
                }
                base.endsWith("/mpegts") -> {
                    base.removeSuffix("/mpegts") + "/timeshift_abs-$startSec.ts$q"
                }
                else -> null
            }
        }
        "append" -> {
            val src = channel.catchupSource ?: return null
            return channel.url + m3uCatchupUrlFill(startSec, endSec, nowSec, durationSec, startMillis, src)
        }
        "xc" -> return null
        else -> {
            val src = channel.catchupSource ?: return null
            // An absolute catchup-source URL is used as it is; otherwise it is appended to the
            // channel URL.
            return if (src.startsWith("http") || src.startsWith("rtmp") || src.startsWith("rtsp"))
                 m3uCatchupUrlFill(startSec, endSec, nowSec, durationSec, startMillis, src)
            else channel.url + m3uCatchupUrlFill(startSec, endSec, nowSec, durationSec, startMillis, src)
        }
    }
}

private fun m3uCatchupUrlFill(
    startSec: Long, endSec: Long, nowSec: Long, durationSec: Long,
    startMillis: Long, template: String
): String {
    var s = template
    // Any `{duration:N}` becomes `durationSec/(N)`, e.g. minutes -> `{duration:60}`.
    s = Regex("""\{duration:(\d+)\}""").findAll(s).fold(s) { acc, mr ->
        val div = mr.groupValues[1].toLongOrNull()?.takeIf { it > 0 } ?: 1L
        acc.replace(mr.value, (durationSec / div).toString())
    }
    // strftime-like `{utc:format}`: the tokens are looked up in the original template; the
    // minimal tokens `Y`, `m`, `d`, `H`, `M`, `S` are supported.
    s = Regex("""\{(utc|start|utcend|end|lutc|now|timestamp):([^}]+)\}""").findAll(template).fold(s) { acc, mr ->
        val tok = mr.value
        val sel = mr.groupValues[1]
        val ts = when (sel) {
            "utc", "start" -> startSec
            "utcend", "end" -> endSec
            else -> nowSec // lutc, now, timestamp -> the current moment
        }
        val pattern = mr.groupValues[2]
            .map {
                when (it) {
                    'Y' -> "yyyy"
                    'm' -> "MM"
                    'd' -> "dd"
                    'H' -> "HH"
                    'M' -> "mm"
                    'S' -> "ss"
                    else -> if (it in 'a'..'z' || it in 'A'..'Z') "'$it'" else it.toString()
                }
            }
            .joinToString("")
        val rendered = runCatching {
            val fmt = java.text.SimpleDateFormat(pattern, java.util.Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            fmt.format(java.util.Date(ts * 1000))
        }.getOrDefault(ts.toString())
        acc.replace(tok, rendered)
    }
    return s
        // Plain placeholders.
        .replace("\${start}", startSec.toString())
        .replace("{utc}", startSec.toString())
        .replace("{start}", startSec.toString())
        .replace("\${end}", endSec.toString())
        .replace("{utcend}", endSec.toString())
        .replace("{end}", endSec.toString())
        .replace("\${now}", nowSec.toString())
        .replace("{lutc}", nowSec.toString())
        .replace("{now}", nowSec.toString())
        .replace("\${timestamp}", nowSec.toString())
        .replace("{timestamp}", nowSec.toString())
        .replace("\${duration}", durationSec.toString())
        .replace("{duration}", durationSec.toString())
        // `offset` (seconds elapsed since the start).
        .replace("\${offset}", (nowSec - startSec).toString())
        .replace("{offset}", (nowSec - startSec).toString())
        // Single strftime tokens (`{Y}`, `{m}`, `{d}`, `{H}`, `{M}`, `{S}`) in UTC.
        .replace("{Y}", run { val fmt = java.text.SimpleDateFormat("yyyy", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{m}", run { val fmt = java.text.SimpleDateFormat("MM", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{d}", run { val fmt = java.text.SimpleDateFormat("dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{H}", run { val fmt = java.text.SimpleDateFormat("HH", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{M}", run { val fmt = java.text.SimpleDateFormat("mm", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{S}", run { val fmt = java.text.SimpleDateFormat("ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
}
