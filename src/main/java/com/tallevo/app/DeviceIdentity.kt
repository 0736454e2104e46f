package com.tallevo.app

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceIdentity {
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"
    private const val PREFS = "nor_iptv_device"
    private const val INSTALLATION_ID = "installation_id"

    @SuppressLint("HardwareIds")
    fun get(context: Context): String {
        // Once stored, the ID is returned unchanged on every later call, even if ANDROID_ID
        // changes.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(INSTALLATION_ID, null)?.let {
            return it
        }

        // The same usable ANDROID_ID always hashes to the same UUID, so clearing app data gives
        // back the same ID.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != BROKEN_ANDROID_ID }

        // The ANDROID_ID is hashed into a name-based UUID with a fixed prefix;
        // a missing, blank or known-broken one falls back to a random UUID.
        val generated = androidId
            ?.let { UUID.nameUUIDFromBytes("tallevo-device:$it".toByteArray(Charsets.UTF_8)).toString() }
            ?: UUID.randomUUID().toString()

        // commit() writes synchronously. A failed write throws here instead of returning an ID
        // that would not persist.
        check(prefs.edit().putString(INSTALLATION_ID, generated).commit()) {
            "Could not persist the NOR IPTV installation ID."
        }
        return generated
    }
}
