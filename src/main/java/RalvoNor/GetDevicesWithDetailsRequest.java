/*
 * Holds application code, branch ID and environment, and getJson serializes them with Gson; the
 * constructor takes BranchID before Environment.
 */
package RalvoNor;

import com.google.gson.Gson;

public class GetDevicesWithDetailsRequest 
{
	public String ApplicationCode;
	public String Environment;
	public String BranchID;

	public GetDevicesWithDetailsRequest(String ApplicationCode, String BranchID,  String Environment)
	{
		this.ApplicationCode = ApplicationCode;
		this.Environment = Environment;
		this.BranchID = BranchID;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
