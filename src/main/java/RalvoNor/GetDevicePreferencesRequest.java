/*
 * Holds application code, company ID and environment for a preferences query, and getJson turns
 * them into JSON through Gson; the constructor takes CompanyID before Environment.
 */
package RalvoNor;

import com.google.gson.Gson;

public class GetDevicePreferencesRequest 
{
	public String ApplicationCode;
	public String Environment;
	public String CompanyID;

	public GetDevicePreferencesRequest(String ApplicationCode, String CompanyID,  String Environment)
	{
		this.ApplicationCode = ApplicationCode;
		this.Environment = Environment;
		this.CompanyID = CompanyID;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
