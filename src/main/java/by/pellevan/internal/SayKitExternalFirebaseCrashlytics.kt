/*
 * Wraps the Crashlytics singleton and tags every report with the device maker and model and with
 * the start time read when this object is built. Exceptions, custom keys and the user id are
 * passed straight through.
 */
package by.pellevan.internal

import android.os.Build

import com.google.firebase.crashlytics.FirebaseCrashlytics

class SayKitExternalFirebaseCrashlytics internal constructor(
    sayKitCurrentDateTime: SayKitCurrentDateTime
) {
    private val firebaseCrashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    init {
        firebaseCrashlytics.setCustomKey("device", "${Build.MANUFACTURER}+${Build.MODEL}")
        firebaseCrashlytics.setCustomKey("start_time", sayKitCurrentDateTime.value)
    }

    fun recordException(throwable: Throwable) {
        firebaseCrashlytics.recordException(throwable)
    }

    fun setCustomKey(key: String, value: String) {
        firebaseCrashlytics.setCustomKey(key, value)
    }

    fun setUserId(userId: String) {
        firebaseCrashlytics.setUserId(userId)
    }
}
