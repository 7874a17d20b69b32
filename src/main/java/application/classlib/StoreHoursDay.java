package application.classlib;

import java.util.ArrayList;

/**
 * Opening spans of one week day; _Day is Calendar.DAY_OF_WEEK (1 = Sunday).
 */
public class StoreHoursDay {
    /**
     * Ranges from 1 (Sunday) to 7 (Saturday), the Calendar numbering.
     */
    public int _Day;
    /**
     * Starts empty, so a new day holds no spans rather than null.
     */
    public ArrayList<StoreHoursTime> _Times = new ArrayList<StoreHoursTime>();
}
