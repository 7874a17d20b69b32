/*
 * Holds one device state snapshot in public, mutable fields. These are company, branch and device
 * identifiers, a from/to date range kept as strings, boolean flags for connectivity, power,
 * logging, store hours and battery, and Integer readings for battery level, temperature and CEC
 * status.
 */
package application.classlib;

public class DeviceStateLog {

    public DeviceStateLog() {
    }

    /**
     * Copies each argument into the field of the same name. The Integer arguments are stored as
     * given and may be null. The parameter order puts inStoreHours before sleepFromBattery, so
     * callers must follow this signature.
     */
    public DeviceStateLog(String companyID, String branchID, String deviceId,
                          String fromDate, String toDate, boolean show, boolean hasInternet,
                          boolean powerOn, boolean logRunning, boolean inStoreHours,
                          boolean sleepFromBattery, boolean batteryState, Integer batteryLevel,
                          Integer batteryTemp, Integer cecStatus) {
        _CompanyID = companyID;
        _BranchID = branchID;
        _DeviceID = deviceId;
        _FromDate = fromDate;
        _ToDate = toDate;
        _Show = show;
        _HasInternet = hasInternet;
        _PowerOn = powerOn;
        _LogRunning = logRunning;
        _SleepFromBattery = sleepFromBattery;
        _InStoreHours = inStoreHours;
        _BatteryState = batteryState;
        _BatteryLevel = batteryLevel;
        _BatteryTemp = batteryTemp;
        _CecStatus = cecStatus;
    }

    public String _CompanyID;
    public String _BranchID;
    public String _DeviceID;
    public String _FromDate;
    public String _ToDate;
    public boolean _Show;
    public boolean _HasInternet;
    public boolean _PowerOn;
    public boolean _LogRunning;
    public boolean _SleepFromBattery;
    public boolean _InStoreHours;
    public boolean _BatteryState;
    public Integer _BatteryLevel;
    public Integer _BatteryTemp;
    public Integer _CecStatus;
}
