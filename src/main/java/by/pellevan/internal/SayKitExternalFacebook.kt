/*
 * Forwards analytics events to the Facebook app events logger, adding a "version" parameter of
 * "a2" to every event. trackFull gets its parameters from SayKitJspnMapper, and the other methods
 * build their Bundle directly; only trackPurchase flushes the logger after logging.
 */
package by.pellevan.internal

import android.content.Context
import android.os.Bundle

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class SayKitExternalFacebook(
    context: Context,
    private val sayKitJspnMapper: SayKitJspnMapper
) {
    private val appEventsLogger: AppEventsLogger = AppEventsLogger.newLogger(context)

    /**
     * FacebookSdk.fullyInitialize runs on every ping, before the activation event is logged.
     */
    fun ping() {
        FacebookSdk.fullyInitialize()

        val parameters = Bundle()
        parameters.putString("version", "a2")
        appEventsLogger.logEvent("fb_mobile_activate_app", parameters)
    }

    fun track(eventName: String, extra: String?) {
        val parameters = Bundle()
        if (null != extra) {
            parameters.putString("extra", extra)
        }
        parameters.putString("version", "a2")

        appEventsLogger.logEvent(eventName, parameters)
    }

    fun trackFull(eventName: String, valueToSum: Float, jspn: String?) {
        val parameters = sayKitJspnMapper.map(jspn)
        parameters.putString("version", "a2")
        // An exact zero selects the overload without a value to sum, so 0.0f means no value rather
        // than 0.0; for example 2.5f is logged as a value of 2.5.
        if (0.0f == valueToSum) {
            appEventsLogger.logEvent(eventName, parameters)
        } else {
            appEventsLogger.logEvent(eventName, valueToSum.toDouble(), parameters)
        }
    }

    fun trackPurchase(
        valueToSum: Float,
        currencyCode: String
    ) {
        val parameters = Bundle()
        parameters.putString("fb_content_type", "product")
        parameters.putString("fb_currency", currencyCode)
        parameters.putString("version", "a2")
        appEventsLogger.logEvent(
            "fb_mobile_purchase",
            valueToSum.toDouble(),
            parameters
        )
        // Flushing sends the queued purchase event at once instead of leaving it to the logger's
        // own batching.
        appEventsLogger.flush()
    }
}
