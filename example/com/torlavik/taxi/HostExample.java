/*
 * Runs inside one Robolectric test so the SDK's start-up order can be watched end to end: activity
 * first, then the shared engine's creation and start jobs, then the idfa and token loads, which
 * finish off the calling thread. Only after a pause and a main-looper drain are their results read
 * and passed on, the idfa into trackFull. The tracking and review calls are drained the same way
 * before the app-open and MREC ads run through a full life cycle.
 */
package com.torlavik.taxi;

import android.app.Activity;
import android.os.Looper;

import by.pellevan.internal.SayKitEngine;
import by.pellevan.internal.SayKitEngineKt;
import by.pellevan.max.SayMaxAppOpen;
import by.pellevan.max.SayMaxMrec;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host example: plays Unity's part under Robolectric, and no more. It sets the game's activity,
 * takes the engine as Unity does and calls its jobs, then loads and shows the MAX ads; logcat goes
 * to the console. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any engine or ad call, because the MREC view is added to this activity's
		// content.
		UnityPlayer.currentActivity = activity;

		// Returns one shared engine and installs its uncaught-exception handler on first use.
		SayKitEngine engine = SayKitEngineKt.getSayKitEngine();
		engine.setLogsEnabled(true);
		// trackNotificationStart below tracks an event only if these extras carry
		// google.message_id.
		engine.activityCreated(activity.getIntent().getExtras());
		engine.initialize();
		engine.initializeIdfa();
		engine.initializeToken();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("idfa: " + engine.getIdfa() + ", token: " + engine.getToken());
		// The eighth argument is appended to the version for later events, so 3 turns VERSION_NAME
		// "1.4" into "1.4.3".
		engine.trackFull(10, 2, 1, 0, 0, 0, 0, 3, "taxi", "device-1", "Robolectric", "Android 15", "app_start", null, null, engine.getIdfa(), "", BuildConfig.VERSION_NAME);
		engine.trackNotificationStart();
		engine.trackSystemEvents(false);
		engine.trackSdkVersions();
		engine.trackAvailableMemory();
		engine.trackFirebaseId();
		engine.pingFacebook();
		engine.setCrashlyticsParam("level", "1");
		engine.setUnityIdfvToSayPromo("unity-idfv");
		engine.updateAmazonMobileAds();
		engine.track("level_started", "1");
		engine.track("level_completed", "1", "3 stars");
		// One entry, level, valued 1 and typed int; the event itself gets valueToSum 1.
		engine.trackFacebookEventFull("level_completed", 1f, "level%|%1%|%int}&%&{");
		engine.trackFacebookEventPurchase(0.99f, "USD");
		engine.trackFirebaseEventWithValue("ads_earnings", 0.02f);
		engine.showReviewPopup();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		SayMaxAppOpen.instance.loadAdWithInit("app-open-unit");
		// Only a loaded, unshown ad counts; showAd uses it up.
		if (SayMaxAppOpen.instance.hasAppOpen()) {
			SayMaxAppOpen.instance.showAd();
		}
		// The MREC starts hidden; showMRec makes it visible.
		SayMaxMrec.instance.createMRec("mrec-unit", "bottom_center", 0, 0);
		SayMaxMrec.instance.showMRec();
		SayMaxMrec.instance.hideMRec();
		SayMaxMrec.instance.destroyMRec();
	}
}
