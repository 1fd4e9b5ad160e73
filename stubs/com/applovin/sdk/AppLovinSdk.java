// Stand-in for the AppLovin MAX ad service, which has no ad network here: only its version is asked for.
package com.applovin.sdk;

public class AppLovinSdk
{
	/**
	 * Fixed text, not an SDK version.
	 */
	public static final String VERSION = "stand-in";
}
