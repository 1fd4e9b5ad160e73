// Stand-in for the AppLovin MAX app-open ad, with no ad network here: a load always gives an ad of
// its unit, which is ready until shown. Each call is written to logcat under the tag "AppLovinMax".
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxAppOpenAd
{
	private static final String TAG = "AppLovinMax";

	private final String adUnitId;
	private MaxAdListener listener;
	private MaxAd ad;

	public MaxAppOpenAd(String adUnitId, Activity activity)
	{
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		Log.i(TAG, "app open loadAd " + adUnitId);
		ad = new MaxAd(adUnitId);
		listener.onAdLoaded(ad);
	}

	public boolean isReady()
	{
		return ad != null;
	}

	public void showAd(String placement)
	{
		Log.i(TAG, "app open showAd " + placement);
		if (ad == null) {
			listener.onAdDisplayFailed(new MaxAd(adUnitId), new MaxError(-1, "No ad is loaded"));
			return;
		}
		MaxAd shown = ad;
		ad = null;
		// Displayed and hidden fire back to back with nothing drawn, unlike MAX, where onAdHidden
		// comes once the user closes the ad.
		listener.onAdDisplayed(shown);
		listener.onAdHidden(shown);
	}

	public void setExtraParameter(String key, String value)
	{
		Log.i(TAG, "app open extra " + key + "=" + value);
	}

	public void setLocalExtraParameter(String key, Object value)
	{
		Log.i(TAG, "app open local extra " + key + "=" + value);
	}
}
