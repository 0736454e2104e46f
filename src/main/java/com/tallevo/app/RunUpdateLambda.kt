package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RunUpdateLambda(
    private val scope: CoroutineScope,
    private val state: MutableState<Float?>,
    private val classId: Int
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // A classId of 0 (download progress) routes to runUpdateLambda1, and every other value
        // (install progress) goes to runUpdateLambda2.
        when (classId) {
            0 -> runUpdateLambda1(scope, state, progress)
            else -> runUpdateLambda2(scope, state, progress)
        }
    }
}

// Progress is posted through scope.launch rather than written directly from the IO callback.
private fun runUpdateLambda1(scope: CoroutineScope, state: MutableState<Float?>, progress: Float) {
    scope.launch { setUpdateFraction(state, progress) }
}

private fun runUpdateLambda2(scope: CoroutineScope, state: MutableState<Float?>, progress: Float) {
    scope.launch { setUpdateFraction(state, progress) }
}
