/*
 * Resolves the alarm sound. The sentinel default or any parse exception falls back to the system
 * default alarm URI, and the resolved URI is always written back, so the next read finds a real
 * value.
 */
package com.dalverio.chalrm

import android.media.RingtoneManager
import android.net.Uri

/**
 * gets the ringtone from shared prefs.
 */
class RingtoneUtil {
    fun getRingtoneFromSharedPreferences() : Uri {
        val s = Configuration.prefs?.getString(Configuration.keyRingtone, "unknownRingtone")
        var rt: Uri? = null

        try {
            rt = if (s == "unknownRingtone") {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            } else {
                Uri.parse(s)
            }
        } catch (e: Exception) {
            Configuration.prefs?.edit()?.remove(Configuration.keyRingtone)
            rt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        } finally {
            // Runs on both paths and throws if prefs is null.
            Configuration.prefs!!.edit().let {
                it.putString(Configuration.keyRingtone, rt?.toString())
                it.apply()
            }
        }

        return rt!!
    }
}
