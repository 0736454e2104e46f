package com.tallevo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable player feedback for the UI: status text, failure and buffering flags.
class PlaybackUi {
    /**
     * These are Compose state values, so a write recomposes whatever reads them.
     */
    var status by mutableStateOf("")
    var failed by mutableStateOf(false)
    var buffering by mutableStateOf(false)
}
