/*
 * Implements the engine by building helpers around one shared logger, Crashlytics wrapper, session
 * and tracker in init, then forwarding each interface call to the matching helper. Most entry
 * points with a required nullable argument check it first, and a null is logged and recorded
 * through logEmpty instead of being forwarded. The application context is taken from Unity's
 * current activity at construction, while actions that need an activity read the current one again
 * each time. A process-wide uncaught exception handler is installed during construction, so
 * crashes are tracked before the previous handler runs.
 */
package by.pellevan.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import com.applovin.sdk.AppLovinSdk
import com.google.android.play.core.review.ReviewManagerFactory
import com.saypromo.SPAdManager
import com.saypromo.core.device.Device
import com.unity3d.player.UnityPlayer

@Suppress("unused")
internal class SayKitEngineImpl : SayKitEngine {

    /**
     * Goes through the activity getter below, so an activity must exist when the engine is built;
     * only the application context is kept, not the activity.
     */
    private val context: Context = activity.applicationContext
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics
    private val sayKitLogger: SayKitLogger
    private val sayKitSession: SayKitSession
    private val sayKitTracker: SayKitTracker

    private val sayKitAdvertisingId: SayKitAdvertisingId
    private val sayKitExternalFacebook: SayKitExternalFacebook
    private val sayKitExternalFirebaseAnalytics: SayKitExternalFirebaseAnalytics
    private val sayKitInstallReferrer: SayKitInstallReferrer
    private val sayKitMemory: SayKitMemory
    private val sayKitNotifications: SayKitNotificationsInternal
    private val sayKitToken: SayKitToken

    private var isReviewPopupLoading = false

    /**
     * Unix time in seconds at construction, truncated to Int.
     */
    override val startTimestamp: Int = (System.currentTimeMillis() / 1000).toInt()

    /**
     * Order matters here: Crashlytics and the logger come first because the session and tracker
     * take them, and the tracker must exist before the crash handler that uses it is installed.
     */
    init {
        val time = SayKitCurrentDateTime()
        sayKitExternalFirebaseCrashlytics = SayKitExternalFirebaseCrashlytics(time)
        sayKitLogger = SayKitLogger()
        sayKitSession = SayKitSession(sayKitExternalFirebaseCrashlytics, sayKitLogger)
        sayKitTracker = SayKitTracker(
            context,
            time,
            sayKitExternalFirebaseCrashlytics,
            sayKitLogger,
            sayKitSession,
        )
        initUncaughtExceptionHandler()

        sayKitAdvertisingId = SayKitAdvertisingId(context)

        // One mapper is shared by the Facebook and Firebase Analytics wrappers.
        val sayKitJspnMapper = SayKitJspnMapper(
            sayKitExternalFirebaseCrashlytics,
            sayKitLogger,
        )
        sayKitExternalFacebook = SayKitExternalFacebook(
            context,
            sayKitJspnMapper,
        )
        sayKitExternalFirebaseAnalytics = SayKitExternalFirebaseAnalytics(
            context,
            sayKitJspnMapper,
            sayKitLogger,
        )
        sayKitInstallReferrer = SayKitInstallReferrer(
            context,
            sayKitExternalFirebaseCrashlytics,
            sayKitLogger,
            sayKitTracker,
        )

        sayKitMemory = SayKitMemory(context, sayKitTracker)

        sayKitNotifications = SayKitNotificationsInternal(sayKitTracker)

        sayKitToken = SayKitToken(sayKitLogger)
    }

    /**
     * Has no backing field, so reading it during init works, and each read returns whichever
     * activity Unity currently reports.
     */
    private val activity: Activity
        get() = UnityPlayer.currentActivity

    override fun activityCreated(bundle: Bundle?) {
        sayKitNotifications.init(bundle)
    }

    override val idfa: String
        get() {
            return sayKitAdvertisingId.value
        }

    override val token: String
        get() {
            return sayKitToken.value
        }

    override fun initialize() {
        // Sends the version code twice, as the first numeric value and as text: code 42 gives 42
        // and "42", and a failed lookup gives 0 and "0".
        val appVersion = appVersionCode

        sayKitTracker.track(
            "android_build",
            appVersion,
            null,
            null,
            null,
            appVersion.toString(),
        )
    }

    override fun initializeIdfa() {
        sayKitAdvertisingId.load()
    }

    override fun initializeToken() {
        sayKitToken.load()
    }

    override fun openSupportPage(url: String?) {
        // logEmpty returns Unit, so this logs the problem and leaves openSupportPage in one step.
        if (url == null) return logEmpty("openSupportPage", "url")
        // The session is appended with '&', so the url is expected to carry a query already:
        // "page?a=1" becomes "page?a=1&session=S".
        val uri = getUri("$url&session=${sayKitSession.session}") ?: return

        val intent = Intent(Intent.ACTION_VIEW, uri)
        // No installed app handles the intent; returning here avoids ActivityNotFoundException
        // from startActivity.
        if (intent.resolveActivity(context.packageManager) == null) return

        // Started from the current activity rather than the application context, so no new-task
        // flag is needed.
        activity.startActivity(intent)
    }

    override fun pingFacebook() {
        sayKitExternalFacebook.ping()
    }

    override fun setCrashlyticsParam(key: String?, value: String?) {
        if (key == null) return logEmpty("setCrashlyticsParam", "key")
        if (value == null) return logEmpty("setCrashlyticsParam", "value")

        sayKitExternalFirebaseCrashlytics.setCustomKey(key, value)
    }

    override fun setLogsEnabled(isLogsEnabled: Boolean) {
        sayKitLogger.setLogsEnabled(isLogsEnabled)
    }

    override fun setUnityIdfvToSayPromo(idfv: String?) {
        Device.SetSayKitUnityIDFV(idfv)
    }

    override fun showReviewPopup() {
        // Drops calls while a request or launch is pending; the flag clears when the request fails
        // or when the launched flow completes.
        if (isReviewPopupLoading) return
        isReviewPopupLoading = true

        val manager = ReviewManagerFactory.create(context)

        manager.requestReviewFlow().addOnFailureListener { e ->
            sayKitLogger.error("Failed to load review popup", e)
            isReviewPopupLoading = false
        }.addOnSuccessListener { reviewInfo ->
            manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener {
                isReviewPopupLoading = false
            }
        }
    }

    override fun track(eventName: String?, extra: String?) {
        if (eventName == null) return logEmpty("track", "eventName")

        sayKitTracker.track(eventName, null, null, null, null, extra)
    }

    override fun track(eventName: String?, extra1: String?, extra2: String?) {
        if (eventName == null) return logEmpty("track", "eventName")

        sayKitTracker.track(eventName, null, null, null, null, extra1, extra2)
    }

    override fun trackAvailableMemory() {
        sayKitMemory.track()
    }

    override fun trackFacebookEvent(eventName: String?, extra: String?) {
        if (eventName == null) return logEmpty("trackFacebookEvent", "eventName")

        sayKitExternalFacebook.track(eventName, extra)
    }

    override fun trackFacebookEventFull(eventName: String?, valueToSum: Float, jspn: String?) {
        if (eventName == null) return logEmpty("trackFacebookEventFull", "eventName")

        sayKitExternalFacebook.trackFull(eventName, valueToSum, jspn)
    }

    override fun trackFacebookEventPurchase(valueToSum: Float, currencyCode: String?) {
        // A null or empty currency sends an error event to the internal tracker instead of a
        // Facebook purchase.
        if (currencyCode.isNullOrEmpty()) {
            return sayKitTracker.track("sk_fb_purchase_error")
        }

        sayKitExternalFacebook.trackPurchase(valueToSum, currencyCode)
    }

    override fun trackFirebaseEvent(eventName: String?, extra: String?) {
        if (eventName == null) return logEmpty("trackFirebaseEvent", "eventName")

        sayKitExternalFirebaseAnalytics.track(eventName, extra)
    }

    override fun trackFirebaseEventFull(eventName: String?, valueToSum: Float, jspn: String?) {
        if (eventName == null) return logEmpty("trackFirebaseEventFull", "eventName")

        sayKitExternalFirebaseAnalytics.trackFull(eventName, valueToSum, jspn)
    }

    override fun trackFirebaseEventWithValue(eventName: String?, value: Float) {
        if (eventName == null) return logEmpty("trackFirebaseEventWithValue", "eventName")

        sayKitExternalFirebaseAnalytics.trackWithValue(eventName, value)
    }

    override fun trackFirebaseId() {
        // The id arrives asynchronously and is tracked as the text extra once the callback runs.
        sayKitExternalFirebaseAnalytics.loadAppInstanceId { appInstanceId ->
            sayKitTracker.track("firebase_client_id", null, null, null, null, appInstanceId)
        }
    }

    override fun trackFull(
        hCurrency: Int,
        sCurrency: Int,
        level: Int,
        param1: Int,
        param2: Int,
        param3: Int,
        param4: Int,
        segment: Int,
        appKey: String?,
        deviceId: String?,
        deviceName: String?,
        deviceOs: String?,
        eventName: String?,
        extra1: String?,
        extra2: String?,
        idfa: String?,
        tag: String?,
        version: String?
    ) {
        if (eventName == null) return logEmpty("trackFull", "eventName")

        // update is called before track, so whatever state it stores is already in place when this
        // event is tracked.
        sayKitTracker.update(
            hCurrency,
            sCurrency,
            level,
            segment,
            appKey,
            deviceId,
            deviceName,
            deviceOs,
            idfa,
            version,
        )
        // The Int params are widened to Long for the tracker, and the event also carries both
        // extras and the tag.
        sayKitTracker.track(
            eventName,
            param1.toLong(),
            param2.toLong(),
            param3.toLong(),
            param4.toLong(),
            extra1,
            extra2,
            tag,
        )
    }

    override fun trackNotificationStart() {
        sayKitNotifications.track()
    }

    @Throws(ClassNotFoundException::class)
    override fun trackSdkVersions() {
        // AppLovin and SayPromo report their versions directly; every other version is read from a
        // static String field of the app's BuildConfig.
        val advertisingSdkVersion: String = SPAdManager.getSDKVersion()
        // Throws ClassNotFoundException when the app package has no BuildConfig, and nothing is
        // tracked then, because no track call has run yet.
        val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
        sayKitTracker.track("sdk_adcolony", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_ADCOLONY"))
        sayKitTracker.track("sdk_admob", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_GOOGLE"))
        sayKitTracker.track("sdk_amazon_aps", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_AMAZON"))
        sayKitTracker.track("sdk_applovin", null, null, null, null, AppLovinSdk.VERSION)
        sayKitTracker.track("sdk_bytedance", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_BYTEDANCE"))
        sayKitTracker.track("sdk_facebook", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_FACEBOOK"))
        sayKitTracker.track("sdk_fyber", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_FYBER"))
        sayKitTracker.track("sdk_inmobi", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_INMOBI"))
        sayKitTracker.track("sdk_ironsource", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_IRONSOURCE"))
        sayKitTracker.track("sdk_mintegral", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_MINTEGRAL"))
        sayKitTracker.track("sdk_mytarget", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_MYTARGET"))
        sayKitTracker.track("sdk_ogury", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_OGURY"))
        sayKitTracker.track("sdk_saypromo", null, null, null, null, advertisingSdkVersion)
        sayKitTracker.track("sdk_unity", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_UNITY"))
        sayKitTracker.track("sdk_vungle", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_VUNGLE"))
        sayKitTracker.track("sdk_yandex", null, null, null, null, getSDKVersion(buildConfigClass, "VERSION_SDK_AD_YANDEX"))
    }

    private fun getSDKVersion(buildConfig: Class<*>, name: String): String {
        return try {
            // The field is static, so the receiver is null; a missing field, a non-String value or
            // a null value all end in the catch and give an empty string.
            buildConfig.getDeclaredField(name).get(null) as String
        } catch (_: Throwable) {
            ""
        }
    }

    override fun trackSystemEvents(isReferrerSent: Boolean) {
        sayKitInstallReferrer.track(isReferrerSent)
    }

    override fun updateAmazonMobileAds() {
        // Stores "1" under this key in the default shared preferences; apply writes to disk
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("aps_gdpr_pub_pref_li", "1")
            .apply()
    }

    private val appVersionCode: Long
        get() {
            return try {
                // VERSION_CODE is read by reflection from the app's BuildConfig, and getLong also
                // accepts an int field by widening it.
                val field = Class.forName("${context.packageName}.BuildConfig")
                    .getDeclaredField("VERSION_CODE")
                field.getLong(null)
            } catch (t: Throwable) {
                sayKitLogger.error("Failed to get version code", t)
                sayKitExternalFirebaseCrashlytics.recordException(t)
                // Any failure, such as a missing class or field, is logged, recorded and reported
                // as 0.
                0
            }
        }

    private fun getUri(url: String): Uri? {
        return try {
            Uri.parse(url)
        } catch (e: Throwable) {
            // A parse failure is logged and recorded, and the caller then drops the request.
            sayKitLogger.error("Failed to parse url", e)
            sayKitExternalFirebaseCrashlytics.recordException(e)
            null
        }
    }

    private fun initUncaughtExceptionHandler() {
        // Captured before replacement so the new handler can pass the crash on; without that call
        // the previous handler and its normal process termination would be skipped.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val builder = StringBuilder()
            // Frames are joined without line breaks: message "boom" with two frames gives
            // "boom\tat A.f(A.kt:1)\tat B.g(B.kt:2)", and a null message appends "null".
            builder.append(throwable.localizedMessage)
            for (traceElement in throwable.stackTrace) {
                builder.append("\tat ").append(traceElement)
            }
            val stackTrace = builder.toString()
            // Tracked before delegating, since the default Android handler ends the process.
            sayKitTracker.trackImmediately("crash", stackTrace)
            defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Logs and records a missing required argument, with a message such as "Param url must be
     * initialized in openSupportPage method".
     */
    private fun logEmpty(method: String, param: String) {
        val message = "Param $param must be initialized in $method method"
        sayKitLogger.error(message)

        try {
            // The Throwable's stack trace is taken here, so the recorded exception shows which
            // call got the null argument.
            throw Throwable(message)
        } catch (t: Throwable) {
            sayKitExternalFirebaseCrashlytics.recordException(t)
        }
    }
}
