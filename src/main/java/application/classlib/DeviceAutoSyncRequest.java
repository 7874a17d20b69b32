/*
 * Bundles what a device reports in one sync request, all as strings. This covers its identity,
 * location, uptime, battery level, state and temperature, branch, company and country, and app and
 * store-hours versions. It also carries a log, the last sync timestamp, and count,
 * questionnaire-result and crash-report payloads.
 */
package application.classlib;

public class DeviceAutoSyncRequest {
    public String DeviceID;
    public String DeviceName;
    public String Mode;
    public String Latitude;
    public String Longitude;
    public String UpTime;
    public String Imei;
    public String CountMeJson;
    public String QuestResultsJson;
    public String SimSerial;
    public String CrashReportJson;
    public String ComID;
    public String ApplicationCode;
    public String AppVersionCode;
    public String Environment;
    public String Log;
    public String CurrentPositionNo;
    public String CurrentSpotName;
    public String BranchID;
    public String BranchName;
    public String CompanyID;
    public String CompanyTitle;
    public String CountryID;
    public String CountryName;
    public String BatteryLevel;
    public String BatteryState;
    public String BatteryTemp;
    public String StoreHoursVersion;
    public String LastSyncedTimestamp;
}
