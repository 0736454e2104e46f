/*
 * Describes one playable entry: its stream URL, group, optional request headers and DRM settings,
 * with archive, live and series flags derived from archiveDays and kind.
 */
package com.tallevo.app

data class TvChannel(
    val name: String,
    val url: String,
    val group: String,
    val streamId: String? = null,
    val logo: String? = null,
    val epgId: String? = null,
    val archiveDays: Int = 0,
    val number: Int = 0,
    val seriesId: String? = null,
    val kind: String? = null,
    val headers: Map<String, String>? = null,
    val drmScheme: String? = null,
    val drmLicense: String? = null,
    val drmHeaders: Map<String, String>? = null,
    val manifestType: String? = null,
    val catchupMode: String? = null,
    val catchupSource: String? = null,
    val addedAt: Long? = null,
) {
    /**
     * Zero or negative archiveDays both mean no archive.
     */
    val hasArchive: Boolean get() = archiveDays > 0
    /**
     * A null kind counts as live, so a series entry is never live.
     */
    val isLive: Boolean get() = kind == null || kind == "live"
    val isSeries: Boolean get() = kind == "series"
}
