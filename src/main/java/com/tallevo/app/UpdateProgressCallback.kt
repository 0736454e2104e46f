package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateProgressCallback(
    private val scope: CoroutineScope,
    private val state: MutableState<Float?>,
    private val phase: Int
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // A phase of 0 (download progress) routes to postDownloadProgress, and every other value
        // (install progress) goes to postInstallProgress.
        when (phase) {
            0 -> postDownloadProgress(scope, state, progress)
            else -> postInstallProgress(scope, state, progress)
        }
    }
}

// Progress is posted through scope.launch rather than written directly from the IO callback.
private fun postDownloadProgress(scope: CoroutineScope, state: MutableState<Float?>, progress: Float) {
    scope.launch { setUpdateFraction(state, progress) }
}

private fun postInstallProgress(scope: CoroutineScope, state: MutableState<Float?>, progress: Float) {
    scope.launch { setUpdateFraction(state, progress) }
}
