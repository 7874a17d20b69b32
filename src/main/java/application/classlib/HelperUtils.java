package application.classlib;

import java.util.Calendar;
import java.util.TimeZone;

public class HelperUtils {

    /**
     * Shifts the instant by the zone offset, including DST when it is in effect at cal's time.
     * Example: +2h raw plus 1h DST adds 10,800,000 ms.
     */
    public static Calendar CalendarToLocalTime(Calendar cal) {
        long utcMillis = cal.getTimeInMillis();
        TimeZone timezone = cal.getTimeZone();
        int gmtOffset = timezone.getRawOffset(); // LOCAL
        if (timezone.inDaylightTime(cal.getTime())) {
            gmtOffset = gmtOffset + timezone.getDSTSavings();
        }
        long localMillis = utcMillis + gmtOffset;
        // The result uses the default zone, not the input's zone.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(localMillis);
        return local;
    }
}
