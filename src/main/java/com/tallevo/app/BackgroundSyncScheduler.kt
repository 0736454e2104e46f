package com.tallevo.app

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Schedules BackgroundSyncWorker: a daily update check, and the list refresh every 6, 12 or 24
 * hours as PlaylistCache.autoRefreshHours says (0 cancels it). Each request's input tells the
 * worker which of the two to do.
 */
object BackgroundSyncScheduler {
    private const val UPDATE_WORK = "nor_update_check"
    private const val PLAYLIST_WORK = "nor_playlist_sync"
    private const val CHECK_APP_UPDATE = "check_app_update"
    private const val SYNC_PLAYLISTS = "sync_playlists"

    /** Input without the flag (a plain run) does both. */
    fun shouldCheckAppUpdate(inputData: Data): Boolean = inputData.getBoolean(CHECK_APP_UPDATE, true)

    fun shouldSyncPlaylists(inputData: Data): Boolean = inputData.getBoolean(SYNC_PLAYLISTS, true)

    /** Call at start and after PlaylistCache.setAutoRefreshHours. */
    fun schedule(context: Context) {
        val work = workManager(context)
        val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        work.enqueueUniquePeriodicWork(
            UPDATE_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<BackgroundSyncWorker>(24, TimeUnit.HOURS)
                .setConstraints(network)
                .setInputData(workDataOf(CHECK_APP_UPDATE to true, SYNC_PLAYLISTS to false))
                .build(),
        )
        val hours = PlaylistCache.autoRefreshHours(context)
        if (hours == 0) {
            work.cancelUniqueWork(PLAYLIST_WORK)
            return
        }
        work.enqueueUniquePeriodicWork(
            PLAYLIST_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<BackgroundSyncWorker>(hours.toLong(), TimeUnit.HOURS)
                .setConstraints(network)
                .setInputData(workDataOf(CHECK_APP_UPDATE to false, SYNC_PLAYLISTS to true))
                .build(),
        )
    }

    // This build merges no library manifests, so androidx.startup never sets WorkManager up.
    private fun workManager(context: Context): WorkManager {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        }
        return WorkManager.getInstance(context)
    }
}
