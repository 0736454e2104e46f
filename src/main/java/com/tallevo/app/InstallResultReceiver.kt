package com.tallevo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Prima rezultat instalacije koji PackageInstaller vraća. Kad treba odobrenje korisnika,
 * iz umetnutog intenta pokreće aktivnost odobrenja; neuspjeh pokaže razlog.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is treated as failure, so the toast still appears.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    // NEW_TASK is needed because the receiver's context is not an activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Unit
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // trim drops the trailing space when there is no message.
                Toast.makeText(context, "Instalacija nije uspjela. $msg".trim(), Toast.LENGTH_LONG).show()
                // The app's update state learns of it too, so the update can be started again.
                AppUpdateStore.installFailure.value = "Instalacija nije uspjela. $msg".trim()
            }
        }
    }
}
