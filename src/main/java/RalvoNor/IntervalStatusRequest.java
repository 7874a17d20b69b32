/*
 * Public-field snapshot of a device's periodic status: identity, mode, battery, signal, location,
 * timestamps, pairing, position and version details. Nearly every value is a String, so numbers
 * such as battery level or coordinates travel as text; only CecStatus is an int, and
 * ProductSelected and IsPmPlayer are booleans.
 */
package RalvoNor;

public class IntervalStatusRequest 
{
	public String ApplicationCode;
	public String CompanyID;
	public String CountryID;
	public String BranchID;
	public String BranchName;
	public String DeviceID;
	public String DeviceName;
	public String Environment;
	public String Mode;
	public String Imei;
	public String BatteryLevel;
	public int CecStatus;
	public String BatteryState;
	public String SignalType;
	public String SignalStrength;
	public String Latitude;
	public String Longitude;
	public String TimestampNow;
	public String PairedDeviceID;
    public boolean ProductSelected;
    public String LastSyncedTimestamp;
    public String CurrentPositionNo;
    public String CurrentSpotName;
    public String BatteryTemp;
    public boolean IsPmPlayer;
    public String TvAdvisorLicenseID;    
    public String ComID;    
    public String SimSerial;        
    public String StoreHoursVersion;        
    public String AppVersionCode;            
    public String UpTime;            
}
