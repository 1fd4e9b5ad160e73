/*
 * Checks the MAX app-open and MREC singletons through what they emit: Unity messages from
 * SayMaxManager, AppLovinMax log lines, and views added to the activity's content. unityEvents
 * parses each "SayMaxManager.ForwardEvent(...)" line back into its JSON event and fails on any
 * other UnityPlayer line. mrec() takes the ad view as the first child of the last container added
 * to content. The singletons keep their state between calls, so the order of calls within each
 * test matters.
 */
package by.pellevan.max

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.applovin.mediation.ads.MaxAdView
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SayMaxTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
    }

    private fun unityEvents() = ShadowLog.getLogsForTag("UnityPlayer").map {
        assertTrue(it.msg, it.msg.startsWith("SayMaxManager.ForwardEvent("))
        JSONObject(it.msg.removePrefix("SayMaxManager.ForwardEvent(").removeSuffix(")"))
    }

    private fun adLogs() = ShadowLog.getLogsForTag("AppLovinMax").map { it.msg }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    private fun mrec(): MaxAdView = (content().getChildAt(content().childCount - 1) as RelativeLayout).getChildAt(0) as MaxAdView

    @Test
    fun appOpenAdLoadsAndShowsWithEventsToUnity() {
        val appOpen = SayMaxAppOpen.instance
        // Before init, loadAd neither loads nor sends an event.
        appOpen.loadAd()
        assertFalse(appOpen.hasAppOpen())

        appOpen.init("open-1")
        appOpen.setExtraParameter("k", "v")
        appOpen.setLocalExtraParameter("local", 5)
        appOpen.loadAdWithInit("open-2")
        assertTrue(appOpen.hasAppOpen())
        appOpen.showAd()
        assertFalse(appOpen.hasAppOpen())
        // With nothing loaded, the show fails with errorCode -1 in its event.
        appOpen.showAd()
        // Loading again works with the kept unit.
        appOpen.loadAd()

        val events = unityEvents()
        assertEquals(
            listOf("OnAppOpenAdLoadedEvent", "OnAppOpenAdDisplayedEvent", "OnAppOpenAdHiddenEvent", "OnAppOpenAdFailedToDisplayEvent", "OnAppOpenAdLoadedEvent"),
            events.map { it.getString("name") },
        )
        assertEquals(setOf("open-1"), events.map { it.getString("adUnitId") }.toSet())
        assertEquals("stand-in", events[0].getString("networkName"))
        assertEquals(-1, events[3].getInt("errorCode"))
        assertTrue(adLogs().containsAll(listOf("app open extra k=v", "app open local extra local=5", "app open showAd open-1")))
    }

    @Test
    fun mrecIsCreatedShownHiddenAndDestroyed() {
        val mrec = SayMaxMrec.instance
        val before = content().childCount
        // An empty unit id adds no view.
        mrec.createMRec("", "centered", 0f, 0f)
        assertEquals(before, content().childCount)

        mrec.createMRec("mrec-1", "bottom_right", 0f, 0f)
        val view = mrec()
        // A new MREC is hidden until showMRec.
        assertEquals(View.GONE, view.visibility)
        mrec.showMRec()
        assertEquals(View.VISIBLE, view.visibility)
        mrec.hideMRec()
        assertEquals(View.GONE, view.visibility)
        // Creating another MREC replaces the first, so content gains only one child overall.
        mrec.createMRec("mrec-2", "top_left", 0f, 0f)
        assertEquals(before + 1, content().childCount)
        mrec.destroyMRec()

        assertEquals(listOf("mrec-1", "mrec-2"), unityEvents().map { it.getString("adUnitId") })
        assertEquals(setOf("OnMRecAdLoadedEvent"), unityEvents().map { it.getString("name") }.toSet())
        // After the first mrec-1 line, the log shows load, auto-refresh started by show and
        // stopped by hide, and destroy when mrec-2 replaces it.
        assertEquals(
            listOf("ad view loadAd mrec-1", "ad view startAutoRefresh mrec-1", "ad view stopAutoRefresh mrec-1", "ad view destroy mrec-1"),
            adLogs().filter { it.endsWith(" mrec-1") }.drop(1),
        )
        // destroyMRec destroys the current view.
        assertEquals("ad view destroy mrec-2", adLogs().last())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun positionWordsGiveGravityWidthAndMargins() {
        val density = activity.resources.displayMetrics.density
        // Position words match regardless of case, as "Centered" shows; center_left combines both
        // centers with LEFT.
        val cases = mapOf(
            "Centered" to Gravity.CENTER,
            "top_center" to (Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            "center_left" to (Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL or Gravity.LEFT),
            "bottom_right" to (Gravity.BOTTOM or Gravity.RIGHT),
            "top_left" to (Gravity.TOP or Gravity.LEFT),
        )
        for ((position, gravity) in cases) {
            // 10.7 becomes a 10 dp margin, cut before density is applied. At xhdpi (density 2),
            // 300×250 dp gives 600×500 px and the margins are 20 and 40 px.
            SayMaxMrec.instance.createMRec("mrec", position, 10.7f, 20f)
            val view = mrec()
            val params = view.layoutParams as RelativeLayout.LayoutParams
            assertEquals(position, gravity, (view.parent as RelativeLayout).gravity)
            assertEquals(Math.round(300 * density), params.width)
            assertEquals(Math.round(250 * density), params.height)
            assertEquals(listOf(Math.round(10 * density), Math.round(20 * density)), listOf(params.leftMargin, params.topMargin))
        }

        SayMaxMrec.instance.updateMRecPosition("top_left", 50f, 50f)
        assertEquals(Math.round(10 * density), (mrec().layoutParams as RelativeLayout.LayoutParams).leftMargin)
    }
}
