// Stand-in for the AppLovin MAX ad service: an ad that the stand-in ads report, of one unit.
package com.applovin.mediation;

public class MaxAd
{
	private final String adUnitId;

	public MaxAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public String getNetworkName()
	{
		return "stand-in";
	}

	public double getRevenue()
	{
		// Always 0; MAX reports earned revenue.
		return 0;
	}
}
