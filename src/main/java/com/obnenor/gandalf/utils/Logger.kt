/*
 * Writes debug and error messages to Android's log under one tag; setting isEnabled to false
 * silences both methods.
 */
package com.obnenor.gandalf.utils

import android.util.Log

object Logger {

    private const val TAG = "[Gandalf]"

    var isEnabled = true

    fun log(message: String) {
        if (!isEnabled) return

        Log.d(TAG, message)
    }

    fun logError(message: String, error: Throwable? = null) {
        if (!isEnabled) return

        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }
    }
}
