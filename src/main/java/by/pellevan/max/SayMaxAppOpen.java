/*
 * Wraps one MaxAppOpenAd built on the current Unity activity and forwards its listener callbacks
 * to SayMaxManager.SendEventToUnityMaxMediation under fixed event names. Callers reach it through
 * the shared instance and must call init or loadAdWithInit first. Until then, loading, showing and
 * setting parameters do nothing, and hasAppOpen returns false.
 */
package by.pellevan.max;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.unity3d.player.UnityPlayer;

public class SayMaxAppOpen implements
		MaxAdListener
{
	public static SayMaxAppOpen instance = new SayMaxAppOpen();

	static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	private static MaxAppOpenAd _appOpenAd;
	private String _appOpenId;

	public void init(final String adUnitId) {
		// The guard is the id field, so only the first call with a non-null id builds the ad and
		// registers this object as its listener. Any later id is ignored.
		if (_appOpenId == null) {
			_appOpenId = adUnitId;
			_appOpenAd = new MaxAppOpenAd(_appOpenId, getActivity());
			_appOpenAd.setListener(this);
		}
	}

	public void loadAdWithInit(final String adUnitId) {
		init(adUnitId);

		if (_appOpenAd != null) {
			_appOpenAd.loadAd();
		}
	}

	public void loadAd() {
		if (_appOpenAd != null) {
			_appOpenAd.loadAd();
		}
	}

	public boolean hasAppOpen()
	{
		if (_appOpenAd == null)
		{
			return false;
		}
		// Once built, this reports the ad's own isReady flag.
		return _appOpenAd.isReady();
	}

	public void showAd() {
		if (_appOpenAd != null) {
			// The ad unit id is passed as the argument of showAd.
			_appOpenAd.showAd(_appOpenId);
		}
	}

	public void setExtraParameter(final String key, final String value){
		if (_appOpenAd != null) {
			_appOpenAd.setExtraParameter(key, value);
		}
	}

	public void setLocalExtraParameter(final String key, final Object value){
		if (_appOpenAd != null) {
			_appOpenAd.setLocalExtraParameter(key, value);
		}
	}

	@Override
	public void onAdLoaded(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdLoadedEvent", ad, null);
	}

	@Override
	public void onAdDisplayed(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdDisplayedEvent", ad, null);
	}

	@Override
	public void onAdHidden(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdHiddenEvent", ad, null);
	}

	@Override
	public void onAdClicked(MaxAd ad) {
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdClickedEvent", ad, null);
	}

	@Override
	public void onAdLoadFailed(String adUnitId, MaxError error) {
		// A load failure has no MaxAd, so only the error is forwarded.
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdLoadFailedEvent", null, error);
	}

	@Override
	public void onAdDisplayFailed(MaxAd ad, MaxError error) {
		SayMaxManager.SendEventToUnityMaxMediation("OnAppOpenAdFailedToDisplayEvent", ad, error);
	}
}
