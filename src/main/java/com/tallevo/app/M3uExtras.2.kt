package com.tallevo.app

// =====================================================================================
//  FORMÁTOS EXTRA: CATCHUP (M3U) ---------------------------------------------------
// =====================================================================================
//
//  1) CATCHUP M3U (`catchup` atributo).
//     Modos soportados:
//       - `catchup="shift"` / `timeshift`: añade `?utc=START&lutc=NOW` al URL original.
//       - `catchup="flussonic"` / `fs` / `flussonic-hls` / `flussonic-ts`: transforma
//         `*.m3u8` en `*-START-DURATION.m3u8` (Flussonic archive) y `*/mpegts` en
//         `*/timeshift_abs-START.ts`.
//       - `catchup="append"`: concatena el `catchup-source` rellenado a la URL del canal.
//       - `catchup="xc"`: no se construye URL aquí.
//       - Cualquier otro modo + `catchup-source` con placeholders (`{utc}`,
//         `{start}`, `{end}`, `{utcend}`, `{duration}`, `{offset}`) — el
//         formato más completo (acepta Y / m / d / H / M / S en
//         tokens tipo `{utc:Y-m-d}`).
//     Devuelve una URL LISTA PARA REPRODUCIR o `null` si el canal no
//     tiene catchup o no podemos construir una URL válida para el rango
//     pedido.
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
            // Si catchup-source es URL absoluta -> la usamos tal cual.
            // Si no, se concatena con la URL del canal.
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
    // Cualquier `{duration:N}` se sustituye por `durationSec/(N)`,
    // p. ej. minutos -> `{duration:60}`.
    s = Regex("""\{duration:(\d+)\}""").findAll(s).fold(s) { acc, mr ->
        val div = mr.groupValues[1].toLongOrNull()?.takeIf { it > 0 } ?: 1L
        acc.replace(mr.value, (durationSec / div).toString())
    }
    // strftime-ish `{utc:strftime-fmt}` — los tokens se buscan en la plantilla
    // original; soportamos los tokens mínimos: `Y`, `m`, `d`, `H`, `M`, `S`.
    s = Regex("""\{(utc|start|utcend|end|lutc|now|timestamp):([^}]+)\}""").findAll(template).fold(s) { acc, mr ->
        val tok = mr.value
        val sel = mr.groupValues[1]
        val ts = when (sel) {
            "utc", "start" -> startSec
            "utcend", "end" -> endSec
            else -> nowSec // lutc, now, timestamp -> momento actual YA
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
        // Placeholders simples.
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
        // `offset` (segundos transcurridos desde el inicio).
        .replace("\${offset}", (nowSec - startSec).toString())
        .replace("{offset}", (nowSec - startSec).toString())
        // strftime tokens individuales (`{Y}`, `{m}`, `{d}`, `{H}`, `{M}`, `{S}`) en UTC
        .replace("{Y}", run { val fmt = java.text.SimpleDateFormat("yyyy", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{m}", run { val fmt = java.text.SimpleDateFormat("MM", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{d}", run { val fmt = java.text.SimpleDateFormat("dd", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{H}", run { val fmt = java.text.SimpleDateFormat("HH", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{M}", run { val fmt = java.text.SimpleDateFormat("mm", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
        .replace("{S}", run { val fmt = java.text.SimpleDateFormat("ss", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }; fmt.format(java.util.Date(startMillis)) })
}
