/*
 * Keeps one command value between 1 and 600 in private shared preferences and formats it as a
 * "C"-prefixed, three-digit command.
 */
package com.example.iksmonitor

import android.content.Context

internal object CommandSettings {
    private const val PREFS_NAME = "iks_command_settings"
    private const val KEY_COMMAND_VALUE = "command_value"
    const val DEFAULT_VALUE = 598
    const val TEN_MINUTE_VALUE = 598
    const val MIN_VALUE = 1
    const val MAX_VALUE = 600

    fun get(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored value outside 1..600 is clamped on read, not rejected.
        return prefs.getInt(KEY_COMMAND_VALUE, DEFAULT_VALUE).coerceIn(MIN_VALUE, MAX_VALUE)
    }

    fun set(context: Context, value: Int) {
        // Throws IllegalArgumentException for out-of-range input, unlike get and formatCommand,
        // which clamp.
        require(value in MIN_VALUE..MAX_VALUE)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_COMMAND_VALUE, value)
            .apply()
    }

    /**
     * Zero-pads to three digits, e.g. 5 gives "C005", 0 gives "C001" and 600 gives "C600".
     */
    fun formatCommand(value: Int): String = "C%03d".format(value.coerceIn(MIN_VALUE, MAX_VALUE))
}
