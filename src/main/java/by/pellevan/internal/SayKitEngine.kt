/*
 * Declares what the engine exposes: advertising id and token reads, start-up steps, and tracking
 * calls for the internal tracker, Facebook and Firebase. Most string parameters are nullable, so
 * callers may pass null and the implementation decides how to handle it. idfa only reports what
 * initializeIdfa has loaded and reads empty before that.
 */
package by.pellevan.internal

import android.os.Bundle

interface SayKitEngine {

    val idfa: String
    val token: String
    val startTimestamp: Int

    fun activityCreated(bundle: Bundle?)
    fun initialize()
    fun initializeIdfa()
    fun initializeToken()
    fun openSupportPage(url: String?)
    fun pingFacebook()
    fun setCrashlyticsParam(key: String?, value: String?)
    fun setLogsEnabled(isLogsEnabled: Boolean)
    fun setUnityIdfvToSayPromo(idfv: String?)
    fun showReviewPopup()
    fun track(eventName: String?, extra: String?)
    fun track(eventName: String?, extra1: String?, extra2: String?)
    fun trackAvailableMemory()
    fun trackFacebookEvent(eventName: String?, extra: String?)
    fun trackFacebookEventFull(eventName: String?, valueToSum: Float, jspn: String?)
    fun trackFacebookEventPurchase(valueToSum: Float, currencyCode: String?)
    fun trackFirebaseEvent(eventName: String?, extra: String?)
    fun trackFirebaseEventFull(eventName: String?, valueToSum: Float, jspn: String?)
    fun trackFirebaseEventWithValue(eventName: String?, value: Float)
    fun trackFirebaseId()
    fun trackFull(hCurrency: Int, sCurrency: Int, level: Int, param1: Int, param2: Int, param3: Int, param4: Int, segment: Int, appKey: String?, deviceId: String?, deviceName: String?, deviceOs: String?, eventName: String?, extra1: String?, extra2: String?, idfa: String?, tag: String?, version: String?)
    fun trackNotificationStart()
    /**
     * Declared so Java callers see that trackSdkVersions can throw ClassNotFoundException.
     */
    @Throws(ClassNotFoundException::class)
    fun trackSdkVersions()
    fun trackSystemEvents(isReferrerSent: Boolean)
    fun updateAmazonMobileAds()
}
