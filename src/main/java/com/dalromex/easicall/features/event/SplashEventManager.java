/*
 * Picks the splash-screen layout resource for a date. A static table pairs dates with layouts, and
 * the first entry that DateAndTimeFormater.compareDatesByDate reports as matching the given date
 * wins; with no match the default splash layout is returned.
 */
package com.dalromex.easicall.features.event;

import com.dalromex.easicall.R;
import com.dalromex.easicall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

public class SplashEventManager {

	private static class SplashEvent{
		Date date;
		int splashLay;
		public SplashEvent(Date date, int splashLayout){
			this.date = date;
			this.splashLay = splashLayout;
		}
	}
	
	private static int defaultLay = R.layout.splash;
	/**
	 * Dates here use the deprecated Date constructor, whose year counts from 1900 and whose month
	 * starts at zero.
	 */
	private static SplashEvent[] splashEvents = {
		new SplashEvent(new Date( 113, 1, 14), R.layout.splash_02_14),
		};
	
	public static int getSplashLayoutForDate(Date date){
		for(SplashEvent event: splashEvents){
			Log.d("SplashEventManager date date" + event.date.toString() + date.toString());
			if(DateAndTimeFormater.compareDatesByDate(date, event.date)){
				return event.splashLay; 
			}			
		}
		return defaultLay;		
	}
	
	public static int getSplashLayout(){
		Calendar c = Calendar.getInstance();
		Date date = c.getTime();	
		return getSplashLayoutForDate(date);
	}
	
	/**
	 * Any Throwable from the lookup, errors included, is caught and logged, and the default layout
	 * is returned instead.
	 */
	public static int getSplashLayoutSafe(){
		try{
			return getSplashLayout();
		}catch (Throwable t){
			Log.e("SplashEventManager sth went wrong getting splash layout " );	
			return defaultLay;
		}
	}
	
}
