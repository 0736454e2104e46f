/*
 * Fetches a provider list over HTTP or HTTPS on the IO dispatcher and streams the body into a
 * caller-supplied parser. It rejects bad URLs, redirects, error statuses, missing bodies and lists
 * over the 150 MB cap.
 */
package com.tallevo.app

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.BufferedSource
import okio.buffer

/**
 * 150 MiB, which is 157,286,400 bytes, the limit quoted in the size error message.
 */
internal const val MaxListBytes = 150L * 1024 * 1024

internal suspend fun <T> NorApi.providerStream(
    url: String,
    parse: (BufferedSource) -> T
): T = withContext(Dispatchers.IO) {
    val uri = Uri.parse(url)
    if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank()) {
        throw ApiFailure("Adresa od provajdera nije ispravna.")
    }
    val request = Request.Builder()
        .url(url)
        .header("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, application/json, text/plain, */*")
        .build()
    // use closes the response once parse returns, so parse must finish reading inside this call
    // rather than keep the source.
    streamingClient.newCall(request).execute().use { response ->
        if (response.code in 300..399) {
            throw ApiFailure("Provajder je preusmerio zahtev. Proverite direktnu adresu liste.")
        }
        if (!response.isSuccessful) {
            throw ApiFailure("Provajder nije dostupan (HTTP ${response.code}).")
        }
        val body = response.body ?: throw ApiFailure("Provajder je vratio prazan odgovor.")
        // contentLength() is -1 when the length is unknown, so this pre-check passes and only the
        // streaming limit applies.
        if (body.contentLength() > MaxListBytes) {
            throw ApiFailure("Lista je veća od dozvoljenih 150 MB.")
        }
        // The parser reads straight from the body; LimitedSource stops it once the list exceeds the size cap.
        val limited = LimitedSource(body.source())
        parse(limited.buffer())
    }
}
