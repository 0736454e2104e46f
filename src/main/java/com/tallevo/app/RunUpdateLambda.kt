package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class RunUpdateLambda(
    private val scope: CoroutineScope,
    private val state: MutableState<String?>,
    private val classId: Int
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // A classId of 0 routes to runUpdateLambda1, and every other value goes to
        // runUpdateLambda2.
        when (classId) {
            0 -> runUpdateLambda1(scope, state, progress)
            else -> runUpdateLambda2(scope, state, progress)
        }
    }
}
