/*
 * Exposes installPendingUpdate as a no-argument callback, forwarding the same eleven captured
 * values in the same order as InstallPendingUpdateAction. Every call sees the current contents of
 * the shared states, because the MutableState references are held rather than their values.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InstallPendingUpdateRetryAction(
    private val context: Context,
    private val availableRelease: MutableState<TvAppRelease?>,
    private val scope: CoroutineScope,
    private val updating: MutableState<Boolean>,
    private val api: NorApi,
    private val updateStage: MutableState<String>,
    private val updateFraction: MutableState<Float?>,
    private val pendingUpdate: MutableState<PendingAppUpdate?>,
    private val updateMessage: MutableState<String>,
    private val toast: MutableState<String?>,
    private val toastStamp: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // Keep this argument order in step with installPendingUpdate, since several MutableState
        // parameters share a type and a swap compiles silently.
        installPendingUpdate(
                    context,
                    availableRelease,
                    scope,
                    updating,
                    api,
                    updateStage,
                    updateFraction,
                    pendingUpdate,
                    updateMessage,
                    toast,
                    toastStamp,
                )
    }
}
