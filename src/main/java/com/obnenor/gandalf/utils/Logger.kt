package com.obnenor.gandalf.utils

import android.util.Log

object Logger {

    private const val TAG = "[Gandalf]"

    /**
     * When false, error messages are dropped as well as debug ones.
     */
    var isEnabled = true

    fun log(message: String) {
        if (!isEnabled) return

        Log.d(Logger.TAG, message)
    }

    fun logError(message: String, error: Throwable? = null) {
        if (!isEnabled) return

        if (error != null) {
            Log.e(Logger.TAG, message, error)
        } else {
            Log.e(Logger.TAG, message)
        }
    }
}
