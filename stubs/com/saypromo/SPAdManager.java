// Stand-in for the SayPromo ad SDK's manager: only its version is asked for.
package com.saypromo;

public class SPAdManager
{
	public static String getSDKVersion()
	{
		return "stand-in";
	}
}
