// Stand-in for the SayPromo ad SDK's device info: writes the Unity IDFV it is given to logcat
// under the tag "SayPromo".
package com.saypromo.core.device;

import android.util.Log;

public class Device
{
	public static void SetSayKitUnityIDFV(String idfv)
	{
		Log.i("SayPromo", "unity idfv " + idfv);
	}
}
