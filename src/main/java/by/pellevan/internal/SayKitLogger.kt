/*
 * Writes debug and error messages to Logcat under one shared tag, but only after
 * setLogsEnabled(true); until then every call is dropped.
 */
package by.pellevan.internal

import android.util.Log

class SayKitLogger {
    private var isLogsEnabled = false

    fun debug(message: String) {
        if (isLogsEnabled) {
            Log.d(tag, message)
        }
    }

    fun error(message: String) {
        if (isLogsEnabled) {
            Log.e(tag, message)
        }
    }

    fun error(message: String, throwable: Throwable) {
        if (isLogsEnabled) {
            Log.e(tag, message, throwable)
        }
    }

    fun setLogsEnabled(isLogsEnabled: Boolean) {
        this.isLogsEnabled = isLogsEnabled
    }
}
