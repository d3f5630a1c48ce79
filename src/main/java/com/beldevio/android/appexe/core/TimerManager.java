/*
 * Schedules time-based actions. startCountDown runs one-shot countdown timers keyed by id, and
 * scheduleAlarm registers daily-repeating wake-up alarms that broadcast to RepeatingAlarm.
 * fireCountDown and onAlarm send the action arrays stored by loadTimerActions through ActionMgr.
 * Times come from a parameter dictionary and may contain placeholders, which are resolved against
 * the current page's data. run posts the pending message to a handler that dismisses a progress
 * dialog when one is set.
 */
package com.beldevio.android.appexe.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.beldevio.android.appexe.UIParts.RepeatingAlarm;
import com.beldevio.android.appexe.utils.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class TimerManager implements Runnable {
	
	public Message pending;
	private com.dd.plist.NSArray countDownAction = null;
	public com.dd.plist.NSArray alarmAction = null;
	/**
	 * Running countdowns by id. Starting one under an id already present cancels the old timer and
	 * replaces it; cancelAllTimers empties the map.
	 */
	private HashMap<String, CountDownTimer> countDownTimers;
	private ProgressDialog progressDialog;

	private boolean dialogShowing ;
	
	public TimerManager() {
		countDownTimers = new HashMap<String, CountDownTimer>();
		new HashMap<String, CountDownTimer>();
	}

	/**
	 * Maps a repeat value, ignoring case, to Calendar.MONDAY through SUNDAY (1 to 7) or to codes
	 * outside that range: 10 for ONCE, 20 for WeekDay, 30 for WeekEnd, 40 for Daily and 100 for
	 * anything else. scheduleAlarm treats every code outside 1 to 7 alike, as a time later today
	 * or tomorrow.
	 */
	private int dayOfWeekCode(String weekDay) {
		if (weekDay.equalsIgnoreCase("MON")) {
			return Calendar.MONDAY;
		} else if (weekDay.equalsIgnoreCase("TUE")) {
			return Calendar.TUESDAY;
		} else if (weekDay.equalsIgnoreCase("WED")) {
			return Calendar.WEDNESDAY;
		} else if (weekDay.equalsIgnoreCase("THU")) {
			return Calendar.THURSDAY;
		} else if (weekDay.equalsIgnoreCase("FRI")) {
			return Calendar.FRIDAY;
		} else if (weekDay.equalsIgnoreCase("SAT")) {
			return Calendar.SATURDAY;
		} else if (weekDay.equalsIgnoreCase("SUN")) {
			return Calendar.SUNDAY;
		} else if (weekDay.equalsIgnoreCase("WeekDay")) {
			return 20;
		} else if (weekDay.equalsIgnoreCase("WeekEnd")) {
			return 30;
		} else if (weekDay.equalsIgnoreCase("Daily")) {
			return 40;
		} else if (weekDay.equalsIgnoreCase("ONCE")) {
			return 10;
		}
		return 100;
	}

	/**
	 * Sets an inexact repeating RTC_WAKEUP alarm on the wall clock. It first fires near
	 * timeInMillis and then about once a day, waking the device, and the system may shift each
	 * delivery.
	 */
	private void scheduleDaily(PendingIntent pintent, long timeInMillis) {

		android.app.AlarmManager alarmManager = (android.app.AlarmManager) AppMgr
				.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);

		alarmManager.setInexactRepeating(android.app.AlarmManager.RTC_WAKEUP,
				timeInMillis, AlarmManager.INTERVAL_DAY, pintent);

	}

	/**
	 * Cancels every tracked countdown, then empties the map.
	 */
	public void cancelAllTimers() {
		if (countDownTimers != null && countDownTimers.size() > 0) {
			Set<String> keys = countDownTimers.keySet();
			for (String key : keys) {
				countDownTimers.get(key).cancel();
			}
			countDownTimers.clear();
		}
	}

	/**
	 * Does nothing until loadTimerActions has stored an Alarm array.
	 */
	public void onAlarm() {
		if (alarmAction != null) {
			ActionMgr.getInstance().sendActionMessage(alarmAction,
					1);
		}

	}

	/**
	 * Does nothing until loadTimerActions has stored a CountDown array.
	 */
	public void fireCountDown() {
		if (countDownAction != null) {
			ActionMgr.getInstance().sendActionMessage(countDownAction,
					1);
		}

	}

	/**
	 * Returns -1 when the time is missing, unparseable or out of range, or when repeat is absent
	 * or empty, and returns 1 once the alarm is set. The PendingIntent's request code comes from
	 * the id's view id, so scheduling the same id again yields a matching PendingIntent and
	 * replaces that alarm.
	 */
	public int scheduleAlarm(com.dd.plist.NSDictionary _params, String _id) {

		int retVal = -1;
		Context context = AppMgr.getInstance().getContext();

		String timeStr = PageUtils.getStringValue(_params, "time");
		if (timeStr == null)
			return retVal;
		if (PageUtils.containsPlaceholder(timeStr)
				&& PageUtils.getCurrentPage() != null) {
			timeStr = PageUtils.resolveExpression(PageUtils.getCurrentPage()
					.getPageData(), timeStr, null);
		}
		if (timeStr == null)
			return retVal;

		int pivot = 0;
		if (!timeStr.contains(":")) {
			return retVal;
		}

		// The 12-hour offset is added before the range check, so "7:30 pm" gives hh 19 and mm 30.
		// With am or pm, hour 12 counts as 0, so 12 am is midnight and 12 pm is noon.
		if (timeStr.matches("\\s*12\\s*:.*(am|AM|pm|PM).*")) {
			timeStr = timeStr.replaceFirst("12", "0");
		}
		if (timeStr.contains("pm")) {
			pivot = 12;
			timeStr = timeStr.replace("pm", "");
		} else if (timeStr.contains("PM")) {
			pivot = 12;
			timeStr = timeStr.replace("PM", "");
		} else {
			if (timeStr.contains("am")) {
				pivot = 0;
				timeStr = timeStr.replace("am", "");
			} else if (timeStr.contains("AM")) {
				pivot = 0;
				timeStr = timeStr.replace("AM", "");
			}

		}
		// Spaces are removed after the am or pm marker is stripped, so 9 : 05 pm becomes 9:05 with
		// pivot 12, giving 21:05.
		timeStr = timeStr.replace(" ", "");

		String timeStrArr[] = null;
		try {
			timeStrArr = timeStr.split(":");
		} catch (NullPointerException eNPE) {
			return retVal;
		}

		if (timeStrArr == null || timeStrArr.length != 2) {
			return retVal;
		}

		// Non-numeric parts return -1.
		try {
			for (String part : timeStrArr) {
				Integer.parseInt(part);
			}
		} catch (NumberFormatException eNFE) {
			return retVal;
		}
		int hh = pivot + Integer.parseInt(timeStrArr[0]);
		int mm = Integer.parseInt(timeStrArr[1]);

		if (hh < 0 || hh > 23 || mm < 0 || mm > 59) {
			return retVal;
		}

		Intent launchIntent = new Intent(context, RepeatingAlarm.class);
		launchIntent.setFlags(PageUtils.getViewId(_id));
		PendingIntent pintent = PendingIntent.getBroadcast(context, PageUtils.getViewId(_id),
				launchIntent, 0);

		String repeatVal = PageUtils.getStringValue(_params, "repeat");

		if (repeatVal != null && repeatVal.length() > 0) 
		{
			long timeInMillis;
			int day = dayOfWeekCode(repeatVal);
			Calendar calendar = Calendar.getInstance();

			// Only codes 1..7 are real days of the week
			if (day > 0 && day < 10) {
				calendar.set(Calendar.DAY_OF_WEEK, day);
			}
			calendar.set(Calendar.HOUR_OF_DAY, hh);
			calendar.set(Calendar.MINUTE, mm);
			calendar.set(Calendar.SECOND, 0);
			// A time that has already passed moves forward a week for day-of-week codes and a day
			// otherwise; for example, asking for 08:00 at 09:00 schedules 08:00 tomorrow.
			if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
				calendar.add((day > 0 && day < 10) ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH, 1);
			}
			timeInMillis = calendar.getTimeInMillis();

			// Records the id under registeredtimers before the alarm is set.
			ExtPrefs.saveState(context,"registeredtimers", _id, _id);
			
			scheduleDaily(pintent, timeInMillis);
			retVal = 1;	
		}
		return retVal;
	}

	/**
	 * Stores the CountDown and Alarm arrays used by fireCountDown and onAlarm. Arrays from earlier
	 * calls stay when their key is absent, and a value that is not an NSArray throws
	 * ClassCastException.
	 */
	public void loadTimerActions(final com.dd.plist.NSDictionary actions) {
		for (String action : actions.allKeys()) {
			if (action.equalsIgnoreCase("CountDown")) {
				countDownAction = (com.dd.plist.NSArray) actions
						.objectForKey("CountDown");
			}
			if (action.equalsIgnoreCase("Alarm")) {
				alarmAction = (com.dd.plist.NSArray) actions.objectForKey("Alarm");
			}
			if (action.equalsIgnoreCase("Laptime")) {
				com.dd.plist.NSArray laptimeAction = (com.dd.plist.NSArray) actions.objectForKey("Laptime");
			}
		}
	}

	/**
	 * Expects hh:mm:ss with hours from 0 to 99 and returns -1 for any other input. It must be
	 * called on a thread with a Looper, because CountDownTimer delivers its callbacks through a
	 * Handler. On finish the page manager's fireCountDown runs, and ticks are ignored.
	 */
	public int startCountDown(com.dd.plist.NSDictionary _params, String _id) {

		int retVal = -1;
		String timeString = PageUtils.getStringValue(_params, "time");
		if (timeString == null)
			return retVal;
		if (PageUtils.containsPlaceholder(timeString)
				&& PageUtils.getCurrentPage() != null) {
			timeString = PageUtils.resolveExpression(PageUtils
					.getCurrentPage().getPageData(), timeString, null);
		}

		if (timeString == null)
			return retVal;
		if (!timeString.contains(":"))
			return retVal;

		timeString = timeString.replace(" ", "");
		String timeStringArr[] = null;
		try {
			timeStringArr = timeString.split(":");
		} catch (Exception e) {
			Logger.error(e);
			return retVal;
		}

		// Expected format is hh:mm:ss
		if (timeStringArr == null || timeStringArr.length != 3) {
			return retVal;
		}

		try {
			for (String part : timeStringArr) {
				Integer.parseInt(part);
			}
		} catch (NumberFormatException e) {
			return retVal;
		}
		int hh = Integer.parseInt(timeStringArr[0]);
		int mm = Integer.parseInt(timeStringArr[1]);
		int ss = Integer.parseInt(timeStringArr[2]);
		long timeInMillis = 0;

		if (hh < 0 || hh > 99 || mm < 0 || mm > 59 || ss < 0 || ss > 59) {
			return retVal;
		}
		// For example, 01:30:05 gives 3,600,000 + 1,800,000 + 5,000 = 5,405,000 ms; the largest
		// input, 99:59:59, gives 359,999,000, which still fits in an int.
		timeInMillis = (hh * 60 * 60 * 1000) + (mm * 60 * 1000) + ss * 1000;

		CountDownTimer timer = new CountDownTimer(timeInMillis, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				AppMgr.getInstance().pageManager.fireCountDown();
			}
		}.start();
		// The new timer is already running when an older one under the same id is cancelled and
		// replaced in the map.
		if (countDownTimers.containsKey(_id)) {
			countDownTimers.get(_id).cancel();
		}
		countDownTimers.put(_id, timer);
		retVal = 1;
		return retVal;
	}

	/**
	 * Sends the pending message to the handler and swallows any Throwable, so run never propagates
	 * an error.
	 */
	@Override
	public void run() {
		try {
			handler.sendMessage(pending);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs this TimerManager. Any message dismisses
	 * the progress dialog when one is set, and clears dialogShowing either way.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (progressDialog == null) {
				dialogShowing = false;
				return;
			}
			progressDialog.dismiss();
			dialogShowing = false;
		}
	};
}
