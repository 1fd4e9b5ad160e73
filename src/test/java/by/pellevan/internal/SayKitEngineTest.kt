/*
 * Exercises SayKitEngine and its helpers by reading the log lines they and the libraries under
 * Robolectric write, not return values. events() parses the "Event: " lines of SayKitLogger as
 * JSON, so most checks look at fields of tracked events. waitFor drains the main looper until work
 * done on other threads shows up. setUp provides the activity the engine reaches through
 * UnityPlayer. tearDown puts back the uncaught-exception handler that initialize and the facade
 * replace.
 */
package by.pellevan.internal

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import by.pellevan.SayEndpoint
import com.applovin.sdk.AppLovinSdk
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import com.google.firebase.messaging.FirebaseMessaging
import com.saypromo.core.device.AdvertisingId
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SayKitEngineTest {

    private lateinit var activity: Activity
    /**
     * Captured when the test instance is built, before any engine can replace it.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Built on first use, so a test can install its own handler first; logs must be on for events
     * to appear (see logsFollowTheSetting).
     */
    private val engine: SayKitEngine by lazy { SayKitEngineImpl().apply { setLogsEnabled(true) } }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Bundle keys print in hash order: sorts them. */
    private fun sortedBundles(tag: String) = logs(tag).map {
        // Turns "Bundle[{b=2, a=1}]" into "Bundle[{a=1, b=2}]"; splitting on ", " assumes no value
        // contains one.
        it.replace(Regex("\\{(.*)}")) { m -> "{" + m.groupValues[1].split(", ").sorted().joinToString(", ") + "}" }
    }

    private fun events() = logs("SayKitLogger")
        .filter { it.startsWith("Event: ") }
        .map { JSONObject(it.removePrefix("Event: ")) }

    /**
     * single also checks the event was tracked exactly once.
     */
    private fun event(name: String) = events().single { it.getString("event") == name }

    private fun eventNames() = events().map { it.getString("event") }

    /**
     * Polls for up to 10 s, running main-looper tasks between checks so results posted back to the
     * main thread are delivered.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun engineStartsThroughTheHostFacade() {
        // Looked up by class and method name, as a host outside Kotlin would.
        val facade = Class.forName("by.pellevan.internal.SayKitEngineKt")
        val started = facade.getMethod("getSayKitEngine").invoke(null) as SayKitEngine

        assertSame(started, facade.getMethod("getSayKitEngine").invoke(null))
        // The facade's first call installs the engine's crash handler.
        assertNotSame(previousHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertEquals("", started.idfa)
        assertEquals("", started.token)
        assertTrue(System.currentTimeMillis() / 1000 - started.startTimestamp < 60)
        started.setLogsEnabled(true)
        started.trackSystemEvents(false)
        // Under Robolectric the referrer client fails, so its error event comes first.
        assertEquals("install_referrer_error", eventNames().first())
    }

    @Test
    fun uncaughtExceptionIsTrackedThenPassedOn() {
        var passedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> passedOn = throwable }
        engine.initialize()
        val crash = IllegalStateException("boom")

        // Calls the handler directly instead of crashing a thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val extra = event("crash").getString("extra")
        // extra is the message, a tab, then the stack trace.
        assertTrue(extra, extra.startsWith("boom\tat "))
        // The handler that was default before initialize still receives the throwable.
        assertSame(crash, passedOn)
    }

    @Test
    fun notificationStartIsTrackedOnlyForAMessage() {
        engine.activityCreated(Bundle().apply { putString("extra", "promo") })
        engine.trackNotificationStart()
        // Without google.message_id nothing is tracked; the latest activityCreated extras are the
        // ones used.
        assertEquals(listOf<String>(), eventNames())

        engine.activityCreated(Bundle().apply {
            putString("google.message_id", "m1")
            putString("extra", "promo")
        })
        engine.trackNotificationStart()
        assertEquals("promo", event("notification_start").getString("extra"))
    }

    @Test
    fun initializeTracksTheBuildVersionCode() {
        engine.initialize()

        val build = event("android_build")
        assertEquals(311, build.getInt("param1"))
        // The version code is sent twice, as a number in param1 and as text in extra.
        assertEquals("311", build.getString("extra"))
    }

    @Test
    fun idfaIsLoadedInTheBackground() {
        engine.initializeIdfa()

        waitFor { engine.idfa.isNotEmpty() }
        assertEquals(AdvertisingId.getAdvertisingTrackingId(), engine.idfa)
    }

    @Test
    fun tokenIsLoaded() {
        engine.initializeToken()

        waitFor { engine.token.isNotEmpty() }
        assertEquals(FirebaseMessaging.getInstance().token.result, engine.token)
    }

    @Test
    fun supportPageOpensWithTheSession() {
        engine.openSupportPage("https://support.example/?id=5")
        // No app handles https VIEW intents yet, so nothing starts.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        val browser = ComponentName("com.example.browser", "Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        engine.openSupportPage("https://support.example/?id=5")

        val opened = shadowOf(activity).nextStartedActivity.data.toString()
        // The page's own query is kept, with &session= and a 16-character alphanumeric id
        // appended.
        assertTrue(opened, Regex("https://support\\.example/\\?id=5&session=[A-Za-z0-9]{16}").matches(opened))
    }

    @Test
    fun pingFacebookSendsTheActivation() {
        engine.pingFacebook()

        assertEquals(listOf("fullyInitialize"), logs("FacebookSdk"))
        // Every Facebook event bundle gets version=a2.
        assertEquals(listOf("fb_mobile_activate_app Bundle[{version=a2}]"), logs("AppEventsLogger"))
    }

    @Test
    fun crashlyticsParamIsSetAndANullOneDropped() {
        engine.setCrashlyticsParam("level", "7")
        engine.setCrashlyticsParam(null, "8")

        // Catches both the level key and any key set to 8, showing the null-keyed call set
        // nothing.
        val keys = logs("FirebaseCrashlytics").filter { it.startsWith("key level") || it.contains("=8") }
        assertEquals(listOf("key level=7"), keys)
        assertTrue(logs("SayKitLogger").contains("Param key must be initialized in setCrashlyticsParam method"))
    }

    @Test
    fun logsFollowTheSetting() {
        // A new engine starts with logs off, so its first event does not show.
        val quiet = SayKitEngineImpl()
        quiet.track("first", null)
        assertEquals(listOf<String>(), eventNames())

        quiet.setLogsEnabled(true)
        quiet.track("second", null)
        assertEquals(listOf("second"), eventNames())
    }

    @Test
    fun unityIdfvReachesSayPromo() {
        engine.setUnityIdfvToSayPromo("idfv-1")

        assertTrue(logs("SayPromo").contains("unity idfv idfv-1"))
    }

    @Test
    fun reviewPopupIsRequestedOnceAtATime() {
        engine.showReviewPopup()
        engine.showReviewPopup()
        waitFor { logs("SayKitLogger").contains("Failed to load review popup") }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Two calls while one request is pending give a single failure; the pause and drain give a
        // second failure time to appear.
        assertEquals(1, logs("SayKitLogger").count { it == "Failed to load review popup" })

        // Once the first request has ended, a new one may start.
        engine.showReviewPopup()
        waitFor { logs("SayKitLogger").count { it == "Failed to load review popup" } == 2 }
    }

    @Test
    fun trackSendsExtras() {
        engine.track("one", "x")
        engine.track("two", "x1", "x2")

        assertEquals("x", event("one").getString("extra"))
        assertEquals("x1", event("two").getString("extra"))
        assertEquals("x2", event("two").getString("extra2"))
    }

    @Test
    fun trackFullStoresTheSharedFields() {
        engine.trackFull(5, 6, 7, 1, 2, 3, 4, 2, "key", "dev", "phone", "os15", "full", "e1", "e2", "idfa-1", "tag1", "1.4")
        engine.track("later", null)

        val full = event("full")
        // param1–param4 take the fourth to seventh arguments.
        assertEquals(listOf(1, 2, 3, 4), (1..4).map { full.getInt("param$it") })
        assertEquals(listOf("e1", "e2", "tag1"), listOf(full.getString("extra"), full.getString("extra2"), full.getString("tag")))
        val later = event("later")
        assertEquals("1.4.2", later.getString("version"))
        // Currencies, level and device fields from trackFull carry over to later events.
        assertEquals(listOf(5, 6, 7), listOf(later.getInt("hcurrency"), later.getInt("scurrency"), later.getInt("level")))
        assertEquals(listOf("dev", "phone", "os15", "idfa-1"), listOf("device_id", "device_name", "device_os", "idfa").map { later.getString(it) })
        assertTrue(logs("FirebaseCrashlytics").contains("user id dev"))

        engine.trackFull(0, 0, 0, 0, 0, 0, 0, 0, "key", "dev", "phone", "os15", "plain", null, null, null, null, "1.5")
        assertEquals("1.5", event("plain").getString("version"))
    }

    @Test
    fun memoryIsTrackedInMegabytesTotalOnce() {
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 4294967296
            // 4294967296 / 1048576 = 4096 MB total and 1073741824 / 1048576 = 1024 MB free.
            availMem = 1073741824
        })

        engine.trackAvailableMemory()
        engine.trackAvailableMemory()

        // Total memory is tracked once per engine, free memory on every call.
        assertEquals(listOf("total_memory", "free_memory", "free_memory"), eventNames())
        assertEquals(4096, event("total_memory").getInt("param1"))
        assertEquals(listOf(1024, 1024), events().drop(1).map { it.getInt("param1") })
    }

    @Test
    fun facebookEventsCarryTheirParameters() {
        engine.trackFacebookEvent("opened", "x")
        engine.trackFacebookEventFull("level", 2.5f, "lvl%|%3%|%int}&%&{")
        engine.trackFacebookEventFull("free", 0f, null)
        engine.trackFacebookEventPurchase(1.5f, "USD")
        engine.trackFacebookEventPurchase(1.5f, "")

        assertEquals(
            listOf(
                "opened Bundle[{extra=x, version=a2}]",
                "level valueToSum=2.5 Bundle[{lvl=3, version=a2}]",
                "free Bundle[{version=a2}]",
                "fb_mobile_purchase valueToSum=1.5 Bundle[{fb_content_type=product, fb_currency=USD, version=a2}]",
                "flush",
            ),
            sortedBundles("AppEventsLogger"),
        )
        // An empty currency sends no purchase to Facebook and tracks sk_fb_purchase_error instead.
        assertEquals(listOf("sk_fb_purchase_error"), eventNames())
    }

    @Test
    fun firebaseEventsCarryTheirParameters() {
        engine.trackFirebaseEvent("opened", "x")
        engine.trackFirebaseEventFull("level", 0f, "ok%|%true%|%bool}&%&{")
        engine.trackFirebaseEventWithValue("ads_earnings", 0.5f)
        engine.trackFirebaseEventWithValue("score", 3f)

        assertEquals(
            listOf(
                "opened Bundle[{extra=x}]",
                "level Bundle[{ok=true}]",
                "ads_earnings Bundle[{currency=USD, value=0.5}]",
                "score Bundle[{value=3.0}]",
            ),
            sortedBundles("FirebaseAnalytics"),
        )
    }

    @Test
    fun firebaseIdIsTracked() {
        engine.trackFirebaseId()

        waitFor { eventNames().contains("firebase_client_id") }
        assertEquals(32, event("firebase_client_id").getString("extra").length)
    }

    @Test
    fun sdkVersionsAreTrackedForEachNetwork() {
        engine.trackSdkVersions()

        // One sdk_ event per network; a network can report an empty version, as admob does here.
        assertEquals(16, eventNames().count { it.startsWith("sdk_") })
        assertEquals(AppLovinSdk.VERSION, event("sdk_applovin").getString("extra"))
        assertEquals("", event("sdk_admob").getString("extra"))
    }

    @Test
    fun referrerThatArrivedFirstIsSentWithTheInstaller() {
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")

        engine.trackSystemEvents(false)
        engine.trackSystemEvents(true)

        // The referrer error is tracked only once across both calls; play_store is tracked on
        // each.
        assertEquals(listOf("install_referrer_error", "play_store", "play_store"), eventNames())
        assertEquals("FEATURE_NOT_SUPPORTED", event("install_referrer_error").getString("extra"))
        assertEquals(1, events()[1].getInt("param1"))
        assertEquals("com.android.vending", events()[1].getString("extra"))
    }

    @Test
    fun referrerThatArrivesLaterIsSentOnArrival() {
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(activity.packageManager)
        @Suppress("DEPRECATION")
        packageManager.installPackage(PackageInfo().apply {
            packageName = store.packageName
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        packageManager.addServiceIfNotPresent(store)
        packageManager.addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // The bound store service answers the referrer client with this bundle.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?) = Bundle().apply {
                putString("install_referrer", "utm_source=test")
                putLong("referrer_click_timestamp_seconds", 10)
                putLong("install_begin_timestamp_seconds", 20)
                putBoolean("google_play_instant", true)
            }
        })

        engine.trackSystemEvents(false)
        assertEquals(listOf("play_store"), eventNames())
        // The referrer result is delivered on the main looper; only after draining it is
        // install_referrer tracked.
        shadowOf(Looper.getMainLooper()).idle()

        val referrer = event("install_referrer")
        // Click time 10, install-begin time 20, and the instant flag true as 1.
        assertEquals(listOf(10, 20, 1), (1..3).map { referrer.getInt("param$it") })
        assertEquals("utm_source=test", referrer.getString("extra"))
        assertEquals(listOf("SayKitBridje.UpdateInstallRefferer(true)"), logs("UnityPlayer"))
    }

    @Test
    fun amazonConsentIsStored() {
        engine.updateAmazonMobileAds()

        @Suppress("DEPRECATION")
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("aps_gdpr_pub_pref_li", null))
    }

    @Test
    fun jspnGivesTypedParametersAndKeepsThoseBeforeAnError() {
        val mapper = SayKitJspnMapper(SayKitExternalFirebaseCrashlytics(SayKitCurrentDateTime()), SayKitLogger())

        // Each type converts its value; bool accepts "TRUE".
        val parameters = mapper.map("lvl%|%3%|%int}&%&{ok%|%TRUE%|%bool}&%&{f%|%1.5%|%float}&%&{name%|%bob%|%string}&%&{")
        assertEquals(3, parameters.getInt("lvl"))
        assertTrue(parameters.getBoolean("ok"))
        assertEquals(1.5f, parameters.getFloat("f"))
        assertEquals("bob", parameters.getString("name"))

        val broken = mapper.map("lvl%|%3%|%int}&%&{bad%|%x%|%int}&%&{")
        // Parsing stops at the bad int: earlier entries stay, and the NumberFormatException is
        // recorded.
        assertEquals(setOf("lvl"), broken.keySet())
        assertTrue(logs("FirebaseCrashlytics").any { it.startsWith("exception java.lang.NumberFormatException") })
    }

    @Test
    @Config(instrumentedPackages = ["by.pellevan.internal"])
    fun sessionIsRenewedAfterTheIdleGap() {
        val session = SayKitSession(SayKitExternalFirebaseCrashlytics(SayKitCurrentDateTime()), SayKitLogger())
        val first = session.session

        ShadowSystemClock.advanceBy(Duration.ofMillis(120000))
        assertEquals(first, session.session)
        // After 120000 ms the same session comes back; 120001 ms after that read, it changes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120001))
        assertNotEquals(first, session.session)
    }

    @Test
    fun priorityEventsAndPrefixesAreQueuedFirst() {
        val crashlytics = SayKitExternalFirebaseCrashlytics(SayKitCurrentDateTime())
        val tracker = SayKitTracker(activity, SayKitCurrentDateTime(), crashlytics, SayKitLogger(), SayKitSession(crashlytics, SayKitLogger()))
        // The tracker writes into the endpoint's queue file; the endpoint built below restores
        // that file and sends it.
        listOf("plain", "level_started", "ltv_day1", "Level_started", "imp_banner", "xltv_").forEach { tracker.track(it) }

        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            SayEndpoint(activity, crashlytics, SayKitLogger()).apply {
                open()
                setUrl(server.url("/events").toString())
                flushRequests()
            }
            val sent = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8().lines().filter { it.isNotEmpty() }
            // level_started and names starting with ltv_ or imp_ go first, in arrival order.
            // Matching is by exact case and by prefix, so Level_started and xltv_ stay regular.
            assertEquals(
                listOf("level_started", "ltv_day1", "imp_banner", "plain", "Level_started", "xltv_"),
                sent.map { JSONObject(it).getString("event") },
            )
        }
    }
}
