/*
 * Sends events to Firebase Analytics and fetches the app instance id asynchronously. Parameters
 * come from an optional "extra" string, from SayKitJspnMapper, or from a single float "value".
 * Unlike the Facebook wrapper, no version parameter is added.
 */
package by.pellevan.internal

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class SayKitExternalFirebaseAnalytics(
    context: Context,
    private val sayKitJspnMapper: SayKitJspnMapper,
    private val sayKitLogger: SayKitLogger
) {
    private val firebaseAnalytics: FirebaseAnalytics =
        FirebaseAnalytics.getInstance(context)

    /**
     * Set while an app instance id request is pending; either listener clears it, so a later call
     * can try again after a failure.
     */
    private var isLoading: Boolean = false

    fun loadAppInstanceId(
        callback: (id: String) -> Unit
    ) {
        // A call made while a request is pending returns at once, and its callback is never
        // invoked.
        if (isLoading) {
            return
        }
        isLoading = true
        firebaseAnalytics.appInstanceId
            .addOnFailureListener { throwable ->
                sayKitLogger.error("Failed to load app instance id", throwable)
                isLoading = false
            }
            .addOnSuccessListener { id ->
                sayKitLogger.debug("App instance id: $id")
                callback(id)
                isLoading = false
            }
    }

    fun track(eventName: String, extra: String?) {
        val parameters = Bundle()
        if (null != extra) {
            parameters.putString("extra", extra)
        }

        firebaseAnalytics.logEvent(eventName, parameters)
    }

    fun trackFull(eventName: String, valueToSum: Float, jspn: String?) {
        val parameters = sayKitJspnMapper.map(jspn)
        // A zero value is left out of the bundle, so 0.0f and no value look the same to Firebase.
        if (valueToSum != 0.0f) {
            parameters.putFloat("value", valueToSum)
        }

        firebaseAnalytics.logEvent(eventName, parameters)
    }

    fun trackWithValue(eventName: String, value: Float) {
        val parameters = Bundle()
        parameters.putFloat("value", value)
        // Only "ads_earnings" gets a currency parameter.
        if ("ads_earnings" == eventName) {
            parameters.putString("currency", "USD")
        }

        firebaseAnalytics.logEvent(eventName, parameters)
    }
}
