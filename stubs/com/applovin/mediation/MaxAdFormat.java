// Stand-in for the AppLovin MAX ad service: the ad formats in use.
package com.applovin.mediation;

public class MaxAdFormat
{
	/**
	 * Only MREC; MAX defines more formats.
	 */
	public static final MaxAdFormat MREC = new MaxAdFormat();
}
