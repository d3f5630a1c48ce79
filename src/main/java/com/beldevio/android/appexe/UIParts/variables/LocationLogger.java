/*
 * Gives one eagerly created shared instance through getInstance; neither touch nor recordLocation
 * stores or returns anything.
 */
package com.beldevio.android.appexe.UIParts.variables;

import java.util.Date;

public class LocationLogger {

	private static final LocationLogger instance = new LocationLogger();
	
	public static LocationLogger getInstance() {
		return instance;
	}
	
	public void touch()
	{
		Date currDate = new Date();
		String currTime = new String();
	}

	public void recordLocation(double lat, double lon, double alt, Date timeStamp, double course, String status)
	{
		
	}
}
