package application.classlib;

import java.util.ArrayList;

/**
 * The store-hours schedule as the server sends it, one entry per week day.
 */
public class StoreHoursJsonDb {
    public String _Version;
    /**
     * Starts empty, so a new schedule has no days rather than null.
     */
    public ArrayList<StoreHoursDay> _Days = new ArrayList<StoreHoursDay>();
}
