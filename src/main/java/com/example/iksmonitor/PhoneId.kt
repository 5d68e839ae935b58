package com.example.iksmonitor

import android.content.Context
import java.util.UUID

internal object PhoneId {
    private const val PREFS_NAME = "iks_phone_id"
    private const val KEY_PHONE_ID = "phone_id"

    /**
     * Made once as a random UUID and kept in preferences, so every call and every restart gives
     * the same id.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_PHONE_ID, null)?.let { return it }
        val phoneId = UUID.randomUUID().toString()
        prefs.edit()
            .putString(KEY_PHONE_ID, phoneId)
            .apply()
        return phoneId
    }
}
