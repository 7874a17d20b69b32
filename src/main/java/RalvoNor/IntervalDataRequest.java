/*
 * Public-field holder for one interval data upload: location and device identity, a log string,
 * and several payloads already encoded as JSON strings; unlike most request types here it has no
 * getJson method.
 */
package RalvoNor;

public class IntervalDataRequest 
{
	public String ApplicationCode;

	public String CountryID;

	public String CountryName;

	public String CompanyID;

	public String CompanyTitle;

	public String BranchID;

	public String BranchName;

	public String DeviceID;

	public String DeviceName;

	public String Environment;

	public String Log;

    public String DeviceStateLogsJson;

    public String CrashReportJson;

    public String CountMeJson;

    public String CountMeExtDevJson;

    public String TryMeSessionsJson;

    public String ProofOfPlayJson;

    public String QuestResultsJson;

    public String SimSerial;	
}
