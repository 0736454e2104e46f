/*
 * Binds startPairing to a fixed scope, api and installation id, and to the loading, error and
 * pairing states it updates.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StartPairingAction(
    private val scope: CoroutineScope,
    private val api: NorApi,
    private val installationId: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val pairing: MutableState<Pairing?>,
) : () -> Unit {
    override fun invoke() {
        // The three states are shared references, so values the callee writes reach every holder
        // of them.
        startPairing(
                    scope,
                    api,
                    installationId,
                    loading,
                    error,
                    pairing,
                )
    }
}
