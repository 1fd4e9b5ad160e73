// Stand-in for the AppLovin MAX ad view, with no ad network here: a plain view whose load always
// gives an ad of its unit. Each call is written to logcat under the tag "AppLovinMax".
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View
{
	private static final String TAG = "AppLovinMax";

	private final String adUnitId;
	private MaxAdViewAdListener listener;

	/**
	 * adFormat is ignored here.
	 */
	public MaxAdView(String adUnitId, MaxAdFormat adFormat, Activity activity)
	{
		super(activity);
		this.adUnitId = adUnitId;
	}

	public void setListener(MaxAdViewAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		Log.i(TAG, "ad view loadAd " + adUnitId);
		// Loads at once and never fails, unlike MAX, which loads asynchronously and may report
		// onAdLoadFailed.
		listener.onAdLoaded(new MaxAd(adUnitId));
	}

	public void startAutoRefresh()
	{
		Log.i(TAG, "ad view startAutoRefresh " + adUnitId);
	}

	public void stopAutoRefresh()
	{
		Log.i(TAG, "ad view stopAutoRefresh " + adUnitId);
	}

	public void setExtraParameter(String key, String value)
	{
		Log.i(TAG, "ad view extra " + key + "=" + value);
	}

	public void destroy()
	{
		Log.i(TAG, "ad view destroy " + adUnitId);
	}
}
