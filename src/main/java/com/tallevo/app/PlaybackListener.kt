/*
 * Keeps one ExoPlayer's playback UI in step with its state and recovers from errors. State changes
 * set the buffering, failure and status fields of playbackUi, and errors pass through a fixed
 * ladder of recovery steps. retries[0] counts consecutive retried errors and is shared with
 * retryPlayerAfterError. It returns to zero only when the player reaches STATE_READY. hlsUrls
 * outlives single errors, so each URL gets the HLS fallback at most once.
 */
package com.tallevo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlaybackListener(
    private val playbackUi: PlaybackUi,
    private val retries: IntArray,
    private val liveNow: State<Boolean>,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val onFinalFailure: MutableState<(StreamProblem) -> Unit>,
    private val hlsUrls: MutableState<Set<String>>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        playbackUi.buffering = playbackState == Player.STATE_BUFFERING
        // READY means the stream works again, so the retry counter restarts and any earlier
        // failure text is cleared.
        if (playbackState == Player.STATE_READY) {
            retries[0] = 0
            playbackUi.failed = false
            playbackUi.status = ""
        }
        // A live stream that ends while playback is still wanted is restarted at its default
        // position instead of stopping.
        if (playbackState == Player.STATE_ENDED &&
            liveNow.value &&
            player.playWhenReady
        ) {
            player.seekToDefaultPosition()
            player.prepare()
        }
    }

    /**
     * Every error is counted in PlaybackDiagnostics first. Each recovery step then returns, so
     * later steps are skipped: behind-live-window rejoin, one-time HLS fallback, up to three
     * retries, then final failure.
     */
    override fun onPlayerError(error: PlaybackException) {
        val liveUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
        val problem = classifyProblem(error)
        PlaybackDiagnostics.lastProblem = problem
        PlaybackDiagnostics.problemsThisRun += 1

        // Rejoining the live window does not use up a retry.
        if (isBehindLiveWindow(error)) {
            player.seekToDefaultPosition()
            player.prepare()
            return
        }

        // Only network URLs with an unrecognised format switch to HLS. The set check stops a URL
        // that also fails as HLS from being switched again on every error.
        if (liveUrl != null &&
            liveUrl.startsWith("http") &&
            isUnknownFormat(error) &&
            !hlsUrls.value.contains(liveUrl)
        ) {
            // Assigning a new set, instead of mutating it, lets the state holder register the
            // change.
            hlsUrls.value = hlsUrls.value + liveUrl
            player.setMediaItem(
                player.currentMediaItem?.buildUpon()?.setMimeType(MimeTypes.APPLICATION_M3U8)?.build()
                    ?: tvMediaItem(liveUrl, true),
            )
            player.prepare()
            return
        }

        // Example: from 0, the first error sets 1 and shows (1/3). The fourth consecutive error
        // with no READY in between finds 3 and falls through to final failure.
        if (retries[0] < 3) {
            retries[0] += 1
            // Copied before launch so the coroutine gets this error's count even if retries[0]
            // changes before it runs.
            val attempt = retries[0]
            playbackUi.status = "Ponovno povezivanje… (${retries[0]}/3)"
            scope.launch { retryPlayerAfterError(attempt, player, retries, liveNow) }
            return
        }

        // The message combines the classified fault label and reason, and the callback held in
        // onFinalFailure at this moment receives the problem.
        playbackUi.failed = true
        playbackUi.status = "${problem.fault.label}: ${problem.reason}"
        onFinalFailure.value(problem)
    }

    /**
     * From here on every override has an empty body, so these events are ignored.
     */
    override fun onCues(cues: List<Cue>) { }

    override fun onAudioAttributesChanged(attributes: AudioAttributes) { }

    override fun onAudioSessionIdChanged(audioSessionId: Int) { }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) { }

    override fun onCues(cueGroup: CueGroup) { }

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) { }

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) { }

    override fun onEvents(player: Player, events: Player.Events) { }

    override fun onIsLoadingChanged(isLoading: Boolean) { }

    override fun onIsPlayingChanged(isPlaying: Boolean) { }

    override fun onLoadingChanged(isLoading: Boolean) { }

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) { }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { }

    override fun onMetadata(metadata: Metadata) { }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) { }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) { }

    override fun onPlayerErrorChanged(error: PlaybackException?) { }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) { }

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) { }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) { }

    override fun onPositionDiscontinuity(reason: Int) { }

    override fun onRenderedFirstFrame() { }

    override fun onRepeatModeChanged(repeatMode: Int) { }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) { }

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) { }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) { }

    override fun onSurfaceSizeChanged(width: Int, height: Int) { }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) { }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) { }

    override fun onTracksChanged(tracks: Tracks) { }

    override fun onVideoSizeChanged(videoSize: VideoSize) { }

    override fun onVolumeChanged(volume: Float) { }
}
