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
