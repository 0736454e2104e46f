/*
 * Fetches an update APK on the IO dispatcher, but only after checking that its URL shares the
 * API's origin and sits under /static/. It uses a copy of the shared client that refuses redirects
 * and has no overall call limit. The attempt loop keeps three values across retries: the expected
 * total size, the last reported percent and the last IOException. Each attempt asks only for the
 * bytes after what the .part file already holds. ApiFailure ends the download at once, IOException
 * waits and retries, and any exception deletes the partial file before it is rethrown.
 */
package com.tallevo.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Largest APK the update download accepts. */
private const val APP_RELEASE_MAX_BYTES = 100L * 1024L * 1024L

/**
 * Downloads the release APK from the NOR IPTV server into the cache directory. A dropped
 * connection is resumed with a Range request, up to six attempts, and progress is reported
 * whenever the whole percentage changes.
 */
suspend fun NorApi.downloadAppRelease(
    release: TvAppRelease,
    context: Context,
    onProgress: (Float) -> Unit = {}
): File = withContext(Dispatchers.IO) {
    val serverUrl = Uri.parse(baseUrl)
    val apkUrl = Uri.parse(release.apkUrl)
    // Scheme, host and port must all equal those of baseUrl; a null path becomes "" and fails the
    // prefix test, so a same-host URL like /media/x.apk is rejected.
    val safeApkLocation = apkUrl.scheme == serverUrl.scheme &&
        apkUrl.host == serverUrl.host &&
        apkUrl.port == serverUrl.port &&
        (apkUrl.path ?: "").startsWith("/static/")
    if (!safeApkLocation) throw ApiFailure("APK ažuriranje mora biti preuzeto sa NOR IPTV servera.")
    // With redirects off, a 3xx reply is not successful and becomes an ApiFailure below, so the
    // download cannot leave the checked origin; only a 60-second read stall times out.
    val downloadClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(0, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    val target = File(context.cacheDir, "nor-iptv-${release.versionCode}.apk.part")
    // Removes leftovers from an earlier run, so the first attempt sends no Range header and starts
    // at zero.
    target.delete()

    try {
        var expected = -1L
        var lastProgress = -1
        var lastFailure: IOException? = null
        for (attempt in 1..6) {
            val existing = target.length()
            // A file already at the known size needs no further request.
            if (expected > 0L && existing >= expected) break
            val request = Request.Builder()
                .url(release.apkUrl)
                .apply { if (existing > 0L) header("Range", "bytes=$existing-") }
                .build()
            try {
                downloadClient.newCall(request).execute().use { response ->
                    val status = response.code
                    if (!response.isSuccessful) throw ApiFailure("Preuzimanje ažuriranja nije uspjelo (HTTP $status).", status)
                    val body = response.body ?: throw ApiFailure("Server nije vratio APK datoteku.")
                    // A 200 reply to a Range request resends the whole file, so the old part is
                    // deleted and writing restarts at byte 0.
                    val append = status == 206 && existing > 0L
                    if (!append && existing > 0L) target.delete()
                    var current = if (append) existing else 0L
                    val chunkLength = body.contentLength()
                    // With 40 MB on disk and a 206 carrying a 60 MB length, expected becomes 100
                    // MB; an unknown length (-1) keeps the previous value.
                    if (chunkLength > 0L) expected = current + chunkLength
                    if (expected > APP_RELEASE_MAX_BYTES)
                        throw ApiFailure("APK ažuriranje je veće od dozvoljene veličine.")
                    body.source().inputStream().use { input ->
                        FileOutputStream(target, append).buffered().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                current += read
                                // Counted on real bytes, because the declared length may be
                                // missing or wrong.
                                if (current > APP_RELEASE_MAX_BYTES)
                                    throw ApiFailure("APK ažuriranje je veće od dozvoljene veličine.")
                                output.write(buffer, 0, read)
                                if (expected > 0L) {
                                    // At 5,300,000 of 10,000,000 bytes this gives 53, and
                                    // onProgress then receives 0.53.
                                    val percent = ((current * 100) / expected).toInt()
                                    if (percent != lastProgress) {
                                        lastProgress = percent
                                        onProgress(current.toFloat() / expected.toFloat())
                                    }
                                }
                            }
                        }
                    }
                }
                // A body that ended early without an error is resumed right away.
                if (expected > 0L && target.length() < expected) continue
                // A complete body, or one of unknown length, ends the loop.
                break
            } catch (exception: ApiFailure) {
                // HTTP errors and the size limit are not retried.
                throw exception
            } catch (exception: IOException) {
                lastFailure = exception
                if (attempt == 6) {
                    throw ApiFailure("Veza je prekinuta tokom preuzimanja. Provjerite internet i pokušajte ponovo.")
                }
                // Waits 2, 4, 6, 8 and then 10 seconds after attempts 1 to 5.
                delay(2_000L * attempt)
            }
        }
        if (target.length() == 0L) throw ApiFailure("Server je vratio praznu APK datoteku.")
        // This also catches a file still short after the sixth attempt ends early, adding the last
        // connection error's message.
        if (expected > 0L && target.length() != expected) {
            throw ApiFailure("Preuzimanje nije završeno (${target.length()} od $expected bajta). ${lastFailure?.message.orEmpty()}".trim())
        }
        target
    } catch (exception: Exception) {
        // Cancellation is an Exception too, so a cancelled download also leaves no partial file.
        target.delete()
        throw exception
    }
}
