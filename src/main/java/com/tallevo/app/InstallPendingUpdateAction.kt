/*
 * Wraps installPendingUpdate as a no-argument callback that fits any () -> Unit slot. The context,
 * scope, api and update-related Compose states are captured once at construction, and each invoke
 * hands them to the callee, which reads and writes those shared states directly.
 */
package com.tallevo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InstallPendingUpdateAction(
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
        // Arguments are positional. Their order must match the callee's parameters, because
        // updateStage and updateMessage share a type and swapping them would still compile.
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
