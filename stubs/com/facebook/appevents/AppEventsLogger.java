// Stand-in for the Facebook app events logger, whose servers can't be had: writes each event and
// flush to logcat under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger
{
	private static final String TAG = "AppEventsLogger";

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters)
	{
		// Only logs; no event is queued or sent.
		Log.i(TAG, eventName + " " + parameters);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters)
	{
		Log.i(TAG, eventName + " valueToSum=" + valueToSum + " " + parameters);
	}

	public void flush()
	{
		// Nothing is uploaded.
		Log.i(TAG, "flush");
	}
}
