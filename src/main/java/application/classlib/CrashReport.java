/*
 * Holds one crash record: company, country, branch and device identity, app version name and code,
 * and Android version with manufacturer and model. It also holds the IMEI, crash name, stack trace
 * and a millis string. The full constructor copies each argument into its matching field. The
 * empty constructor leaves every string null and PmVersionCode at 0.
 */
package application.classlib;

public class CrashReport {
    public String CompanyID;
    public String CompanyName;
    public String CountryID;
    public String CountryName;
    public String BranchID;
    public String BranchName;
    public String DeviceID;
    public String DeviceName;
    public String PmVersionName;
    public int PmVersionCode;
    public String AndroidVersion;
    public String Manufacturer;
    public String Model;
    public String Imei;
    public String CrashName;
    public String StackTrace;
    public String Millis;

    /**
     * Nearly all sixteen string parameters are positional, so swapping two still compiles. Keep
     * the order: company, country, branch, device, version, platform, crash.
     */
    public CrashReport(String companyID, String companyName, String countryID, String countryName, String branchID,
                       String branchName, String deviceID, String deviceName, String pmVersionName, int pmVersionCode,
                       String androidVersion, String manufacturer, String model, String imei, String crashName, String stackTrace, String millis)
    {
        this.CompanyID = companyID;
        this.CompanyName = companyName;
        this.CountryID = countryID;
        this.CountryName = countryName;
        this.BranchID = branchID;
        this.BranchName = branchName;
        this.DeviceID = deviceID;
        this.DeviceName = deviceName;
        this.PmVersionName = pmVersionName;
        this.PmVersionCode = pmVersionCode;
        this.AndroidVersion = androidVersion;
        this.Manufacturer = manufacturer;
        this.Model = model;
        this.Imei = imei;
        this.CrashName = crashName;
        this.StackTrace = stackTrace;
        this.Millis = millis;
    }

    public CrashReport()
    {
    }
}
