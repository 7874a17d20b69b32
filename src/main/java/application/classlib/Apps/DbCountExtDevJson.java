package application.classlib.Apps;

import java.util.ArrayList;

/**
 * Wrapper that holds the external-device count list for JSON.
 */
public class DbCountExtDevJson {
    /**
     * Starts as an empty list, so a new instance never holds null.
     */
    public ArrayList<DbCountExtDev> _DbCountExtDevList = new ArrayList<>();
}
