package com.tallevo.app

/**
 * A published build of this app.
 */
data class TvAppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
