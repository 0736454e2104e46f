/*
 * Drives the in-app update by downloading a newer release when the stored pending update is
 * missing or older, saving it, then asking the system to install it. Stage text, progress
 * fraction, messages and toasts reach the caller only through the MutableState holders passed in.
 * runUpdate guards entry with the updating flag and launches runUpdateJob on the given scope. The
 * job clears that flag on each early return and on any Exception, but leaves it set once
 * installation has been requested.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starts the update flow once: a second call while it runs does nothing. The flag stays set
 * after the install prompt; a failed install clears it (InstallFailureToast).
 */
internal fun runUpdate(
    scope: CoroutineScope,
    updating: MutableState<Boolean>,
    context: Context,
    api: NorApi,
    availableRelease: MutableState<TvAppRelease?>,
    updateStage: MutableState<String>,
    updateFraction: MutableState<Float?>,
    pendingUpdate: MutableState<PendingAppUpdate?>,
    updateMessage: MutableState<String>,
    toast: MutableState<String?>,
    toastStamp: MutableState<Long>
) {
    if (updating.value) return
    updating.value = true
    // Resets the recorded install failure before a new attempt begins.
    AppUpdateStore.installFailure.value = null
    // The flag is set before launching, so a repeated call returns early even if the job has not
    // started yet.
    scope.launch {
        runUpdateJob(context, api, availableRelease, updateStage, updateFraction, scope, pendingUpdate, updateMessage, updating, toast, toastStamp)
    }
}

private suspend fun runUpdateJob(
    context: Context,
    api: NorApi,
    availableRelease: MutableState<TvAppRelease?>,
    updateStage: MutableState<String>,
    updateFraction: MutableState<Float?>,
    scope: CoroutineScope,
    pendingUpdate: MutableState<PendingAppUpdate?>,
    updateMessage: MutableState<String>,
    updating: MutableState<Boolean>,
    toast: MutableState<String?>,
    toastStamp: MutableState<Long>
) {
    try {
        var pending = AppUpdateStore.pending(context)
        val release = availableRelease.value
        // Downloads when a release exists and the pending update is absent or older: with a
        // release of 42, a pending 41 gives true, a pending 42 gives false, and no pending gives
        // null, which is not false.
        if (release != null && pending?.versionCode?.let { it < release.versionCode } != false) {
            updateStage.value = "Preuzimam verziju ${release.versionName}…"
            updateFraction.value = 0f
            // The callback writes download progress into updateFraction; this phase passes 0 and
            // the install step passes 1.
            val apk = api.downloadAppRelease(release, context, UpdateProgressCallback(scope, updateFraction, 0))
            try {
                // Stores the downloaded release as the pending update; the file is removed afterwards either way.
                withContext(Dispatchers.IO) {
                    saveDownloadedUpdate(context, release, apk)
                }
            } finally {
                apk.delete()
            }
            // Re-read after saving, so pending and pendingUpdate hold whatever the store now
            // returns.
            pending = AppUpdateStore.pending(context)
            pendingUpdate.value = pending
        }
        val update = pending
        // Null when no release was offered and nothing was stored, or when the store returns
        // nothing after saving.
        if (update == null) {
            updateMessage.value = "Ažuriranje više nije dostupno."
            updating.value = false
            return
        }
        // Without the permission, the install is still requested, the flag is cleared so a later
        // call can start again, and the user is told to grant access and retry.
        if (AppUpdateStore.needsInstallPermission(context)) {
            updating.value = false
            AppUpdateStore.requestInstall(context, update)
            updateMessage.value =
                "Dozvolite instaliranje aplikacija iz ovog izvora, vratite se u NOR IPTV i izaberite Ažuriraj."
            toast.value = updateMessage.value
            toastStamp.value = System.currentTimeMillis()
            return
        }
        updateStage.value = "Pripremam instalaciju…"
        updateFraction.value = 0f
        withContext(Dispatchers.IO) {
            AppUpdateStore.requestInstall(context, update, onProgress = UpdateProgressCallback(scope, updateFraction, 1))
        }
        // The fraction is cleared so only the stage text remains, while updating stays true.
        updateStage.value = "Potvrdite instalaciju u Android prozoru. Nakon instalacije NOR IPTV se sam ponovo otvara."
        updateFraction.value = null
    } catch (error: Exception) {
        updating.value = false
        updateMessage.value = error.message ?: "Ažuriranje nije uspjelo."
        toast.value = updateMessage.value
        toastStamp.value = System.currentTimeMillis()
    }
}
