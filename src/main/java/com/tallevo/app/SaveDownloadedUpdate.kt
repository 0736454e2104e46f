/*
 * Saves the downloaded update file with its release details through AppUpdateStore.
 */
package com.tallevo.app

import android.content.Context
import java.io.File

internal fun saveDownloadedUpdate(context: Context, release: TvAppRelease, downloaded: File) {
    AppUpdateStore.save(context, release, downloaded)
}
