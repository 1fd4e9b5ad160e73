// Stand-in for the Facebook core SDK, whose servers can't be had: writes to logcat under the tag
// "FacebookSdk".
package com.facebook;

import android.util.Log;

public final class FacebookSdk
{
	public static void fullyInitialize()
	{
		// Only logs; initializes nothing.
		Log.i("FacebookSdk", "fullyInitialize");
	}
}
