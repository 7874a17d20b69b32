/*
 * Wraps a list of crash reports that starts empty rather than null.
 */
package application.classlib;

import java.util.ArrayList;

public class CrashReportJson {
    public ArrayList<CrashReport> _CrashReports = new ArrayList<CrashReport>();
}
