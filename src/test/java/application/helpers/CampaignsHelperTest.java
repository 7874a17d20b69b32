/*
 * Checks CampaignsHelper.nextTimeFrame with calendars in the default zone. From a given moment, it
 * must return the millis of the campaign's next listed weekday, at the finish time's hour and
 * minute.
 */
package application.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class CampaignsHelperTest {

    /**
     * Builds a calendar at a whole minute; clear leaves the milliseconds at zero.
     */
    private static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c;
    }

    @Test
    public void nextTimeFrameMovesToTheCampaignsNextWeekdayAtItsTime() {
        // Monday 2030-01-07; the campaign's day "4" is Thursday (0-based, Sunday first).
        Calendar monday = at(2030, Calendar.JANUARY, 7, 9, 0);
        // finish lends only its 18:30: the expected result stays in Monday's week, three days on
        // at Thursday.
        Calendar finish = at(2000, Calendar.MARCH, 1, 18, 30);
        long next = CampaignsHelper.nextTimeFrame(monday, finish, "4");
        assertEquals(at(2030, Calendar.JANUARY, 10, 18, 30).getTimeInMillis() / 1000, next / 1000);
    }
}
