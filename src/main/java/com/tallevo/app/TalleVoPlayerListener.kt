package com.tallevo.app

import androidx.media3.common.Player

/** Listener type bound to the player by the composable. */
internal typealias TalleVoPlayerListener = Player.Listener
