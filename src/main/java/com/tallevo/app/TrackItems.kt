package com.tallevo.app

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

/**
 * The audio and subtitle rows of the tracks panel (green key). Each row applies its choice to the
 * player and then calls onDone with a short message for the OSD.
 */
internal fun trackItems(player: ExoPlayer, onDone: (String) -> Unit): List<PanelItem> {
    val audio = supportedTracks(player, C.TRACK_TYPE_AUDIO)
    val text = supportedTracks(player, C.TRACK_TYPE_TEXT)
    val params = player.trackSelectionParameters
    val out = mutableListOf<PanelItem>()
    if (audio.isNotEmpty()) {
        out += PanelItem("Audio", header = true)
        val audioAuto = params.overrides.keys.none { it.type == C.TRACK_TYPE_AUDIO }
        out += PanelItem("Automatski", audioAuto, action = {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO).build()
            onDone("Audio: automatski")
        })
        audio.forEachIndexed { n, (group, index) ->
            val label = trackLabel(group.getTrackFormat(index), "Audio ${n + 1}")
            out += PanelItem(label, !audioAuto && group.isTrackSelected(index), action = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
                onDone("Audio: $label")
            })
        }
    }
    if (text.isNotEmpty()) {
        out += PanelItem("Titlovi", header = true)
        val textOff = C.TRACK_TYPE_TEXT in params.disabledTrackTypes || text.none { (group, index) -> group.isTrackSelected(index) }
        out += PanelItem("Isključeni", textOff, action = {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            onDone("Titlovi isključeni")
        })
        text.forEachIndexed { n, (group, index) ->
            val label = trackLabel(group.getTrackFormat(index), "Titl ${n + 1}")
            out += PanelItem(label, !textOff && group.isTrackSelected(index), action = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
                onDone("Titlovi: $label")
            })
        }
    }
    return out
}

/** True when there is something to choose: a second audio track or any subtitle track. */
internal fun hasTrackChoices(player: ExoPlayer): Boolean =
    supportedTracks(player, C.TRACK_TYPE_AUDIO).size > 1 || supportedTracks(player, C.TRACK_TYPE_TEXT).isNotEmpty()

// Every playable track of one type in the current item, as (group, index in group).
private fun supportedTracks(player: ExoPlayer, type: Int): List<Pair<Tracks.Group, Int>> =
    player.currentTracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).filter { group.isTrackSupported(it) }.map { group to it } }

// The stream's own label, else the language's name, else the fallback ("Audio 2").
private fun trackLabel(format: Format, fallback: String): String =
    format.label?.takeIf { it.isNotBlank() }
        ?: format.language?.takeIf { it.isNotBlank() && it != C.LANGUAGE_UNDETERMINED }
            ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault()).ifBlank { it } }
        ?: fallback
