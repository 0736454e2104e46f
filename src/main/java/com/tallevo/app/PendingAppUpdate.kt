/*
 * Pairs an update's version code and name with its APK file.
 */
package com.tallevo.app

import java.io.File

data class PendingAppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkFile: File
)
