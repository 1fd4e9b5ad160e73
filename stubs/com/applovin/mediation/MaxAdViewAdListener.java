// Stand-in for the AppLovin MAX ad service: the callbacks of an ad view.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener
{
	void onAdExpanded(MaxAd ad);

	void onAdCollapsed(MaxAd ad);
}
