/*
 * Decides from a weekly store-hours schedule, kept as JSON in Prefs, whether the device should be
 * awake or asleep right now. executeStoreHours stores or reuses the schedule and hands the parsed
 * StoreHoursJsonDb to checkStoreHours. checkStoreHours asks findNearestTime for the closest
 * boundary before and after now, then sends a wake or sleep message through HandleMessages.
 * Boundaries are hour/minute strings that getTimeMillis turns into epoch millis on a given
 * calendar date. Clearing the stored schedule makes getStoreHoursVersion report 0.
 */
package application.helpers;

import android.content.Context;

import application.classlib.StoreHoursDay;
import application.classlib.StoreHoursJsonDb;
import application.classlib.StoreHoursTime;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class StoreHoursHelper {
	/**
	 * Compared against TimePoint.nearestState, whose default of -1 matches neither value.
	 */
	public static int TIME_TYPE_START = 0;
	public static int TIME_TYPE_FINISH = 1;
	/**
	 * Values for the lastOrNext argument of findNearestTime.
	 */
	public static int TAG_PREVIOUS = 0;
	public static int TAG_NEXT = 1;
	
	/**
	 * True when the stored schedule has at least one day with a time range, regardless of the
	 * enabled flag.
	 */
	public static boolean hasStoreHours() {
		String schedule = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
		if (schedule != null && !schedule.equals("")) {
			Gson gson = new Gson();
			StoreHoursJsonDb h = gson.fromJson(schedule, StoreHoursJsonDb.class);
			if (h != null && h._Days != null) {
				for (StoreHoursDay d : h._Days) {
					if (d._Times != null && d._Times.size() > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static boolean hasStoreHoursAndEnabled() {
		if (Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true)) {
			String schedule = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
			if (schedule != null && !schedule.equals("")) {
				Gson gson = new Gson();
				StoreHoursJsonDb h = gson.fromJson(schedule, StoreHoursJsonDb.class);
				if (h != null && h._Days != null) {
					for (StoreHoursDay d : h._Days) {
						if (d._Times != null && d._Times.size() > 0) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	public static void executeStoreHours(String schedule, Context context, boolean hasExpired) {
		Gson gson = new Gson();
		
		try {
			if (hasExpired) {
				String currSchedule = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
				// A non-empty schedule that differs from the stored one replaces it; otherwise the
				// stored one is used, so an empty or null argument reruns the last schedule.
				if (schedule != null && !schedule.equals("") && !currSchedule.equals(schedule)) {
					Prefs.setPref(PDec.STORE_HOURS_SCHEDULE, schedule);
				}
				else {
					schedule = currSchedule;
				}
				
				if (!schedule.equals("")) {
					checkStoreHours(gson.fromJson(schedule, StoreHoursJsonDb.class), context);
				}
			}
			else {
				//Clear the schedule so its version reads as zero next time
				Prefs.setPref(PDec.STORE_HOURS_SCHEDULE, "");
				
				// Wakes only when no other sleep reason is set, so clearing the schedule does not
				// override a butler or battery-limit sleep.
				if (!Prefs.getBoolean(PDec.SLEEP_FROM_BUTLER, false) &&
					!Prefs.getBoolean(PDec.SLEEP_FROM_BATTERY_LIMIT, false)) {
					HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP_STORE_HOURS, null);
				}
			}
		} catch (Exception ex) {}
	}
	
	public static void checkStoreHours(StoreHoursJsonDb storeHours, Context context) {
		//Check if store hours feature is enabled
		if (Prefs.getBoolean(PDec.STORE_HOURS_ENABLED, true)) {
			long nowMillis = Calendar.getInstance().getTimeInMillis();
			TimePoint lastTime = findNearestTime(TAG_PREVIOUS, storeHours, nowMillis);
			TimePoint nextTime = findNearestTime(TAG_NEXT, storeHours, nowMillis);
			
			//If times are not valid that means the schedule is empty
			//which is like no schedule at all
			if (lastTime.nearestState == TIME_TYPE_START && nextTime.nearestState == TIME_TYPE_FINISH) {
				if (!Prefs.getBoolean(PDec.SLEEP_FROM_BATTERY_LIMIT, false)) {
					HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP_STORE_HOURS, null);
				}
			}
			else if (lastTime.nearestState == TIME_TYPE_FINISH && nextTime.nearestState == TIME_TYPE_START) {		
				HandleMessages.ExecuteMsg(HandleMessages.TAG_SLEEP_KEEP_SETTINGS_STORE_HOURS, null);
			}
			else {
				// Every other pairing lands here; as above, a battery-limit sleep is left in
				// place.
				if (!Prefs.getBoolean(PDec.SLEEP_FROM_BATTERY_LIMIT, false)) {
					HandleMessages.ExecuteMsg(HandleMessages.TAG_WAKE_UP_STORE_HOURS, null);
				}
			}
		}
	}
	
	public static TimePoint findNearestTime(int lastOrNext, StoreHoursJsonDb storeHours, long nowMillis) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(nowMillis);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(nowMillis);
		TimePoint nearestTime = new TimePoint();
		// Maps Calendar day-of-week numbers (SUNDAY 1 to SATURDAY 7) to that day's ranges, so
		// d._Day must use the same numbering for map.get to find it.
		HashMap<Integer, ArrayList<StoreHoursTime>> map = new HashMap<Integer, ArrayList<StoreHoursTime>>();
		for (StoreHoursDay d : storeHours._Days) {
			map.put(d._Day, d._Times);
		}
		
		int currDay = now.get(Calendar.DAY_OF_WEEK);
		int counter = 0;
		// Walks one day at a time away from today, wrapping between SATURDAY and SUNDAY, while day
		// moves by the same date so times land on real dates. It stops at the first day with a hit
		// or after eight days, which covers today and the same weekday a week away.
		do {
			ArrayList<StoreHoursTime> times = map.get(currDay);
			for (StoreHoursTime t : times) {
				long tMillis = getTimeMillis(t._Start, day);
				// PREVIOUS keeps the latest boundary before now, NEXT keeps the earliest after
				// now, and 0 in nearestMillis marks that no candidate exists yet; a boundary
				// exactly at now matches neither.
				if (lastOrNext == TAG_PREVIOUS &&
					tMillis < nowMillis && tMillis > nearestTime.nearestMillis  ||
					lastOrNext == TAG_NEXT && 
					tMillis > nowMillis && (nearestTime.nearestMillis == 0 || tMillis < nearestTime.nearestMillis)) {
							nearestTime.nearestMillis = tMillis;
							nearestTime.nearestState = TIME_TYPE_START;
				}
				
				tMillis = getTimeMillis(t._Finish, day);
				if (lastOrNext == TAG_PREVIOUS &&
					tMillis < nowMillis && tMillis > nearestTime.nearestMillis  ||
					lastOrNext == TAG_NEXT && 
					tMillis > nowMillis && (nearestTime.nearestMillis == 0 || tMillis < nearestTime.nearestMillis)) {
							nearestTime.nearestMillis = tMillis;
							nearestTime.nearestState = TIME_TYPE_FINISH;
				}
			}
			
			if (lastOrNext == TAG_PREVIOUS) {
				if (currDay == Calendar.SUNDAY) {
					currDay = Calendar.SATURDAY;
				}
				else {
					currDay--;
				}
				day.add(Calendar.DATE, -1);
			}
			else {
				if (currDay == Calendar.SATURDAY) {
					currDay = Calendar.SUNDAY;
				}
				else {
					currDay++;
				}
				day.add(Calendar.DATE, +1);
			}
			counter++;
		}
		while (counter != 8 && nearestTime.nearestMillis == 0);
		
		return nearestTime;
	}
	
	/**
	 * Parses hour/minute, for example 9/30, into 09:30:00.000 on day's year, month and date in the
	 * default time zone; a string without a slash throws.
	 */
	public static long getTimeMillis(String time, Calendar day) {
		Calendar result = Calendar.getInstance();
		String hour = time.split("/")[0];
		String minute = time.split("/")[1];
		
		result.set(Calendar.YEAR, day.get(Calendar.YEAR));
		result.set(Calendar.MONTH, day.get(Calendar.MONTH));
		result.set(Calendar.DATE, day.get(Calendar.DATE));
		result.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
		result.set(Calendar.MINUTE, Integer.valueOf(minute));
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		
		return result.getTimeInMillis();
	}
	
	public static String getStoreHoursVersion() {
		Gson gson = new Gson();
		String schedule = Prefs.getString(PDec.STORE_HOURS_SCHEDULE, "");
		// An empty schedule, as written when executeStoreHours runs with hasExpired false, reports
		// version 0.
		if (!schedule.equals("")) {
			StoreHoursJsonDb h = gson.fromJson(schedule, StoreHoursJsonDb.class);
			return String.valueOf(h._Version);
		}
		else {
			return "0";
		}
	}
}
