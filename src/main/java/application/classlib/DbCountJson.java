/*
 * Wraps a list of DbCount entries that starts as an empty list.
 */
package application.classlib;

import java.util.ArrayList;

public class DbCountJson {
    public ArrayList<DbCount> _DbCountList = new ArrayList<>();
}
