package com.tallevo.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * The downloaded update waiting to be installed: its APK in the app's private files and its
 * version in preferences. Installing goes through PackageInstaller; the result comes back to
 * InstallResultReceiver.
 */
object AppUpdateStore {
    private const val PREFERENCES = "nor_app_update"
    private const val VERSION_CODE_KEY = "version_code"
    private const val VERSION_NAME_KEY = "version_name"
    private const val APK_FILE = "nor-iptv-update.apk"

    /** The last failed install's text, shown once as a toast; cleared when an update starts. */
    val installFailure = mutableStateOf<String?>(null)

    /** The stored update, or null when none is saved or its APK is gone. */
    fun pending(context: Context): PendingAppUpdate? {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val versionName = prefs.getString(VERSION_NAME_KEY, null) ?: return null
        val apk = File(context.filesDir, APK_FILE)
        if (!apk.isFile) return null
        return PendingAppUpdate(prefs.getInt(VERSION_CODE_KEY, 0), versionName, apk)
    }

    /** Copies the downloaded APK into the store; the caller keeps (and deletes) its own file. */
    fun save(context: Context, release: TvAppRelease, downloaded: File) {
        downloaded.copyTo(File(context.filesDir, APK_FILE), overwrite = true)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(VERSION_CODE_KEY, release.versionCode)
            .putString(VERSION_NAME_KEY, release.versionName)
            .commit()
    }

    /** From Android 8 the user must allow this app as an install source first. */
    fun needsInstallPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()

    /**
     * Without the permission, opens the system page that grants it (the user then starts the
     * update again). Otherwise writes the APK into a PackageInstaller session, reporting progress
     * from 0 to 1, and commits it with InstallResultReceiver as the status receiver.
     */
    fun requestInstall(context: Context, update: PendingAppUpdate, onProgress: (Float) -> Unit = {}) {
        if (needsInstallPermission(context)) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val installer = context.packageManager.packageInstaller
        val total = update.apkFile.length()
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(total)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                update.apkFile.inputStream().use { input ->
                    session.openWrite("base.apk", 0, total).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var written = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            if (total > 0) onProgress(written.toFloat() / total)
                        }
                        session.fsync(output)
                    }
                }
                // PackageInstaller adds the status extras, so the intent must be mutable from
                // Android 12.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val status = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, InstallResultReceiver::class.java), flags
                )
                session.commit(status.intentSender)
            } catch (error: Exception) {
                session.abandon()
                throw error
            }
        }
    }
}
