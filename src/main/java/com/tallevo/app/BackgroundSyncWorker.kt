/*
 * Runs one WorkManager sync pass in which flags in the input data choose the stages: fetching and
 * storing a newer app release, then refreshing the playlist index and each playlist's content in
 * the local cache. Both stages share one NorApi instance. Playlist sync runs only when a stored
 * token exists. API status codes set the result: 401 and 403 wipe the token and cache and fail,
 * 402 succeeds, and any other error asks for a retry.
 */
package com.tallevo.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BackgroundSyncWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // The tallevo.apiBaseUrl property points the worker at another backend (the local stand-in).
        val api = NorApi(System.getProperty("tallevo.apiBaseUrl") ?: "https://tvservice.example")
        return try {
            if (BackgroundSyncScheduler.shouldCheckAppUpdate(inputData)) {
                // Only releases newer than this build are downloaded.
                api.latestAppRelease()?.takeIf { announced ->
                    announced.versionCode > BuildConfig.VERSION_CODE
                }?.let { announced ->
                    val pending = AppUpdateStore.pending(applicationContext)
                    // A null pending record never equals the announced code, so it triggers a
                    // download, while a matching pending version skips it on repeated runs.
                    if (pending?.versionCode != announced.versionCode) {
                        val download = api.downloadAppRelease(announced, applicationContext)
                        // Deleting in finally removes the downloaded file even when saving throws.
                        try {
                            AppUpdateStore.save(applicationContext, announced, download)
                        } finally {
                            download.delete()
                        }
                    }
                }
            }
            if (BackgroundSyncScheduler.shouldSyncPlaylists(inputData)) {
                TokenStore.read(applicationContext)?.let { token ->
                    api.tvStatus(token)
                    refreshPlaylists(api, token)
                }
            }
            Result.success()
        } catch (exception: ApiFailure) {
            // A 402 returns success so WorkManager does not reschedule while access is expired.
            when (exception.statusCode) {
                401, 403 -> {
                    // Token and cache are cleared together so no playlists stay on the device
                    // after access is removed, and failure ends this work request without a retry.
                    TokenStore.clear(applicationContext)
                    PlaylistCache.clear(applicationContext)
                    Log.w(TAG, "Access was removed; local playlist cache wiped.", exception)
                    Result.failure()
                }
                402 -> {
                    Log.w(TAG, "Access expired; background playlist refresh skipped.", exception)
                    Result.success()
                }
                else -> {
                    Log.w(TAG, "Background sync will retry after an API error.", exception)
                    Result.retry()
                }
            }
        } catch (exception: Exception) {
            Log.w(TAG, "Background sync will retry after an unexpected error.", exception)
            Result.retry()
        }
    }

    @Throws(ApiFailure::class)
    private suspend fun refreshPlaylists(api: NorApi, token: String) {
        // The index is written before any playlist content.
        val playlists = api.playlists(token)
        PlaylistCache.writePlaylistIndex(applicationContext, playlists)
        // An ApiFailure on any playlist stops the loop, leaving earlier playlists updated and
        // later ones with their previous content.
        playlists.forEach { playlist ->
            val channels = api.loadChannels(playlist, token)
            PlaylistCache.writeIfChanged(
                applicationContext,
                playlist.id,
                TvContentKind.LIVE,
                channels,
            )
            // Only a kind of exactly "xtream" also caches movies.
            if (playlist.kind == "xtream") {
                val movies = api.loadMovies(playlist, token)
                PlaylistCache.writeIfChanged(
                    applicationContext,
                    playlist.id,
                    TvContentKind.MOVIES,
                    movies,
                )
            }
        }
    }

    private companion object {
        const val TAG = "NorBackgroundSync"
    }
}
