/*
 * Keeps per-name LTO records in private shared preferences under prefixed keys such as
 * "counter.<name>" and "activateTime.<name>", each reading 0 until first written. The total and
 * per-period activation counters rise together, but only the per-period one can be reset.
 */
package com.obnenor.gandalf.core.lto

import android.content.Context

/**
 * Keeps LTO activation counters and timings in shared preferences.
 */
internal class LtoPrefsStorage(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getActivationCounter(name: String): Int = prefs.getInt("counter.$name", 0)

    /**
     * Each edit reads the current value first; apply updates the in-memory preferences at once, so
     * the read sees earlier writes even before they reach disk.
     */
    fun incrementActivationCounter(name: String) {
        prefs
            .edit()
            .putInt("counter.$name", getActivationCounter(name) + 1)
            .apply()
        prefs
            .edit()
            .putInt("periodCounter.$name", getActivationPerPeriodCounter(name) + 1)
            .apply()
    }

    fun getActivationPerPeriodCounter(name: String): Int =
        prefs.getInt("periodCounter.$name", 0)

    fun resetActivationPerPeriodCounter(name: String) {
        prefs
            .edit()
            .putInt("periodCounter.$name", 0)
            .apply()
    }

    /**
     * A result of 0 means no completion was ever recorded for this name.
     */
    fun getLastCompletionTime(name: String): Long = prefs.getLong("completeTime.$name", 0L)

    fun setLastCompletionTime(name: String, millis: Long) {
        prefs.edit().putLong("completeTime.$name", millis).apply()
    }

    fun getLastActivationTime(name: String): Long = prefs.getLong("activateTime.$name", 0L)

    fun setLastActivationTime(name: String, millis: Long) {
        prefs.edit().putLong("activateTime.$name", millis).apply()
    }

    companion object {
        private const val PREFS_NAME = "gandalf.lto.prefs"
    }
}
