/*
 * Backs Counter with one private preferences file. Every read falls back to 0, and resetting
 * writes 0 rather than removing the key, so reset entries stay listed in prefs.all.
 */
package com.obnenor.gandalf.counter

import android.content.Context

/**
 * Stores counter values under `%event_name%.%counter_name%` key.
 */
class CounterStorage(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getCounter(
        event: String,
        counter: String
    ): Int {
        return prefs.getInt(counterKey(event, counter), DEFAULT_COUNTER_VALUE)
    }

    fun setCounter(
        event: String,
        counter: String,
        value: Int
    ) {
        setCounter(counterKey(event, counter), value)
    }

    private fun setCounter(counterKey: String, value: Int) {
        prefs.edit().putInt(counterKey, value).apply()
    }

    fun reset(
        event: String,
        counter: String
    ) {
        reset(counterKey(event, counter))
    }

    fun resetAll(counter: String) {
        // Scans every stored key, so its cost grows with the number of event and counter pairs
        // ever written.
        prefs.all.keys.forEach { key ->
            // Matches the counter's part of the key only, so "day" zeroes "launch.day" but not
            // "daylong.week".
            if (key.endsWith(".$counter")) {
                reset(key)
            }
        }
    }

    private fun reset(counterKey: String) {
        setCounter(counterKey, DEFAULT_COUNTER_VALUE)
    }

    /**
     * For event "launch" and counter "day" this gives "launch.day"; dots inside the event name are
     * kept as is, which resetAll's suffix check still matches.
     */
    private fun counterKey(
        event: String,
        counter: String
    ) = "$event.$counter"

    companion object {
        private const val PREFS_NAME = "gandalf.counter.prefs"
        private const val DEFAULT_COUNTER_VALUE = 0
    }
}
