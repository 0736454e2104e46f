/*
 * Fetches a provider list as UTF-8 text on the IO dispatcher. Replies that are non-HTTP, hostless,
 * redirected or failed are rejected. The MaxListBytes cap is checked first against the declared
 * length, then while copying.
 */
package com.tallevo.app

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.Buffer

/** Provider responses are bounded (MaxListBytes) before the body is converted to a String. */
suspend fun NorApi.providerRequest(url: String): String = withContext(Dispatchers.IO) {
    val uri = Uri.parse(url)
    if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank())
        throw ApiFailure("Adresa od provajdera nije ispravna.")
    val request = Request.Builder()
        .url(url)
        .header(
            "Accept",
            "application/x-mpegURL, application/vnd.apple.mpegurl, application/json, text/plain, */*"
        )
        .build()
    providerClient.newCall(request).execute().use { response ->
        val code = response.code
        // A 3xx reply gets its own message asking for the list's direct address.
        if (code in 300..399)
            throw ApiFailure("Provajder je preusmerio zahtev. Proverite direktnu adresu liste.")
        if (!response.isSuccessful) throw ApiFailure("Provajder nije dostupan (HTTP $code).")
        val body = response.body ?: throw ApiFailure("Provajder je vratio prazan odgovor.")
        // An unknown length is -1 and passes here, leaving the loop to enforce the cap.
        if (body.contentLength() > MaxListBytes)
            throw ApiFailure("Lista je veća od dozvoljenih 150 MB.")
        val buffer = Buffer()
        val source = body.source()
        var total = 0L
        while (true) {
            // Reads in 8 KiB steps, so at most one step beyond the cap is buffered before the
            // throw.
            val read = source.read(buffer, 8192L)
            if (read == -1L) break
            total += read
            if (total > MaxListBytes)
                throw ApiFailure("Lista je veća od dozvoljenih 150 MB.")
        }
        buffer.readUtf8()
    }
}
