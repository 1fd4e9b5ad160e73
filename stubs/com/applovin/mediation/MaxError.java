// Stand-in for the AppLovin MAX ad service: an error that the stand-in ads report.
package com.applovin.mediation;

public class MaxError
{
	private final int code;
	private final String message;

	public MaxError(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
