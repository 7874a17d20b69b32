/*
 * Bundles application, version, branch, company and environment strings for an update check;
 * getJson renders them with Gson, which by default drops any field left null.
 */
package RalvoNor;

import com.google.gson.Gson;

public class CheckUpdatesRequest 
{
	public String ApplicationCode;
	public String VersionCode;
	public String BranchID;
	public String CompanyID;
	public String Environment;

	public CheckUpdatesRequest(String ApplicationCode, String VersionCode, String BranchID, String CompanyID, String Environment)
	{
		this.ApplicationCode = ApplicationCode;
		this.VersionCode = VersionCode;
		this.BranchID = BranchID;
		this.CompanyID = CompanyID;
		this.Environment = Environment;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
