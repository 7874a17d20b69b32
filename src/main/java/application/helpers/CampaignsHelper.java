/*
 * Converts campaign date and time strings into Calendar values and works out when a weekly time
 * slot next ends. The string parsers split on "/" and expect month/day/year dates and
 * hour/minute[/second] times, throwing on missing parts or non-numbers. nextTimeFrame combines a
 * start date, an end time and a day of week through daysToAdd. setMinimum keeps the earliest
 * future time across repeated calls.
 */
package application.helpers;

import java.util.Calendar;

public class CampaignsHelper {

   /**
    * Builds initTime's date at finishTime's clock time, then moves it forward to the target
    * weekday. Example: initTime on a Wednesday (DAY_OF_WEEK 4) with dayOfWeek "5" gives target 6,
    * so the result moves 2 days ahead.
    */
   public static long nextTimeFrame(Calendar initTime, Calendar finishTime, String dayOfWeek){
        int nextDayOfWeek = Integer.valueOf(dayOfWeek);
        nextDayOfWeek = nextDayOfWeek + 1;
        Calendar nextTime = Calendar.getInstance();
        nextTime.set(Calendar.YEAR, initTime.get(Calendar.YEAR));
        nextTime.set(Calendar.MONTH, initTime.get(Calendar.MONTH));
        nextTime.set(Calendar.DATE, initTime.get(Calendar.DATE));
        nextTime.set(Calendar.HOUR_OF_DAY, finishTime.get(Calendar.HOUR_OF_DAY));
        nextTime.set(Calendar.MINUTE, finishTime.get(Calendar.MINUTE));
        nextTime.set(Calendar.SECOND, finishTime.get(Calendar.SECOND));

        int daysToAdd = daysToAdd(initTime.get(Calendar.DAY_OF_WEEK), nextDayOfWeek  );
        // A result of 0 means the same weekday: the slot stays on that day unless its end time has
        // already passed, in which case it moves a week ahead; this branch also overwrites the
        // date fields of the caller's finishTime.
        if (daysToAdd > 0 && daysToAdd < 7) {
            nextTime.add(Calendar.DATE, daysToAdd);
        }
        else {
            Calendar current = Calendar.getInstance();
            finishTime.set(Calendar.YEAR, initTime.get(Calendar.YEAR));
            finishTime.set(Calendar.MONTH, initTime.get(Calendar.MONTH));
            finishTime.set(Calendar.DATE, initTime.get(Calendar.DATE));

            if (finishTime.getTimeInMillis() < current.getTimeInMillis()) {
                nextTime.add(Calendar.DATE, 7);
            }
        }

        return nextTime.getTimeInMillis();

    }

    /**
     * Returns stime only if it lies in the future and other is 0 or later than stime; otherwise
     * returns other. With now = 100: stime 150 and other 0 give 150, stime 150 and other 120 give
     * 120, and stime 90 gives other.
     */
    public static long setMinimum( long stime,long other){
        long currentTime = Calendar.getInstance().getTimeInMillis();

        if((stime > currentTime)){
            if( other == 0 || (stime < other)) return stime;
            if( other > 0)   return other;
        }

        return other;

    }

        public static Calendar getCampConsecutiveDateTime(String _Date, String _Time){
            String syear, sday, smonth, shour, sminute;
            // Only the first four characters of the third part are taken as the year, so text
            // after the year is ignored; the month is lowered by one because Calendar months start
            // at 0.
            syear = _Date.split("/")[2].substring(0,4);
            smonth =  _Date.split("/")[0];
            sday =  _Date.split("/")[1];
            Calendar finishTimeCal= Calendar.getInstance();
            finishTimeCal.set(Calendar.YEAR, Integer.valueOf(syear));
            finishTimeCal.set(Calendar.MONTH, Integer.valueOf(smonth)-1);
            finishTimeCal.set(Calendar.DATE, Integer.valueOf(sday));

            shour =  _Time.split("/")[0];
            sminute =  _Time.split("/")[1];
            finishTimeCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(shour));
            finishTimeCal.set(Calendar.MINUTE, Integer.valueOf(sminute));
            finishTimeCal.set(Calendar.SECOND,0);
            return finishTimeCal;
        }


    /**
     * Keeps today's date and sets only the clock fields; without a seconds part the seconds become
     * 0.
     */
    public static Calendar setTime(String fromStart) {
        String shour, sminute,ssecond;
        Calendar startTimeCal = Calendar.getInstance();

        if(fromStart.split("/").length == 3) {//Если длина формат с секундами

            shour = fromStart.split("/")[0];
            sminute = fromStart.split("/")[1];
            ssecond = fromStart.split("/")[2];
            startTimeCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(shour));
            startTimeCal.set(Calendar.MINUTE, Integer.valueOf(sminute));
            startTimeCal.set(Calendar.SECOND, Integer.valueOf(ssecond));
        }
        else {

            shour = fromStart.split("/")[0];
            sminute = fromStart.split("/")[1];
            startTimeCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(shour));
            startTimeCal.set(Calendar.MINUTE, Integer.valueOf(sminute));
            startTimeCal.set(Calendar.SECOND, 0);
        }
        return startTimeCal;
    }

    public static Calendar setDate(String date, String fromStartToFinish) {
        String syear, sday, smonth;
        syear = date.split("/")[2].substring(0, 4);
        smonth = date.split("/")[0];
        sday = date.split("/")[1];
        Calendar startDateCal = Calendar.getInstance();
        startDateCal.set(Calendar.YEAR, Integer.valueOf(syear));
        startDateCal.set(Calendar.MONTH, Integer.valueOf(smonth) - 1);
        startDateCal.set(Calendar.DATE, Integer.valueOf(sday));

        // Any other mode string leaves the current hour and minute in place.
        if (fromStartToFinish.equals("start")) {
            startDateCal.set(Calendar.HOUR_OF_DAY, 00);
            startDateCal.set(Calendar.MINUTE, 0);
        }
        if (fromStartToFinish.equals("finish")) {
            startDateCal.set(Calendar.HOUR_OF_DAY, 23);
            startDateCal.set(Calendar.MINUTE, 59);
        }
        startDateCal.set(Calendar.SECOND, 0);
        return startDateCal;
    }

    // Number of days forward from one day of week to another, wrapping from 7 back to 1
    private static int daysToAdd(int _dayOfWeek, int _targetDayOfWeek) {
        int daysCount = 0;
        // Wrap example: going from 6 to 2 steps 6 to 7 to 1 to 2, giving 3.
        if (_dayOfWeek > _targetDayOfWeek) {
            int day = _dayOfWeek;
            while (day != _targetDayOfWeek) {
                if (day < 7) {
                    day += 1;
                    daysCount++;
                }
                else if (day == 7) {
                    day = 1;
                    daysCount++;
                }
            }
        }
        else {
            daysCount = _targetDayOfWeek - _dayOfWeek;
        }
        return daysCount;
    }

}
