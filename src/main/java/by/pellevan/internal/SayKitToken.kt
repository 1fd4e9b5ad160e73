/*
 * Fetches the Firebase Messaging token, one request at a time, and keeps the last value received;
 * value stays empty until a fetch succeeds.
 */
package by.pellevan.internal

import com.google.firebase.messaging.FirebaseMessaging

class SayKitToken internal constructor(
    private val sayKitLogger: SayKitLogger
) {
    var value: String = ""
        private set

    private val firebaseMessaging = FirebaseMessaging.getInstance()
    private var isLoading = false

    fun load() {
        // Skips overlapping calls; both listeners clear the flag, so a failed fetch can be
        // retried.
        if (isLoading) return

        isLoading = true
        firebaseMessaging
            .token
            .addOnFailureListener { exception ->
                sayKitLogger.error("Failed to load token", exception)
                isLoading = false
            }
            .addOnSuccessListener { token ->
                value = token
                sayKitLogger.debug("Token: $token")
                isLoading = false
            }
    }
}
