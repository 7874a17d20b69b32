/*
 * Carries the timestamp a device last synced, with application, branch, device and environment
 * identifiers; getJson turns the five strings into JSON through Gson, and the timestamp stays
 * whatever text was passed in.
 */
package RalvoNor;

import com.google.gson.Gson;

public class UpdateLastSyncedTimestampRequest 
{
	public String ApplicationCode;
	public String BranchID;
	public String DeviceID;
	public String Timestamp;
	public String Environment;
	
	public UpdateLastSyncedTimestampRequest(String ApplicationCode, String BranchID,  String DeviceID,  String Timestamp, String Environment)
	{
		this.ApplicationCode = ApplicationCode;
		this.BranchID = BranchID;
		this.DeviceID = DeviceID;
		this.Timestamp = Timestamp;
		this.Environment = Environment;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
