/*
 * Holds a button ID, company ID and environment, and getJson serializes them with Gson into a JSON
 * object keyed by these field names.
 */
package RalvoNor;

import com.google.gson.Gson;

public class CheckPairMeBtnForRegisterRequest
{
	public String ButtonID;
	public String CompanyID;
	public String Environment;
	public CheckPairMeBtnForRegisterRequest(String ButtonID, String CompanyID, String Environment)
	{
		this.ButtonID = ButtonID;
		this.CompanyID = CompanyID;
		this.Environment = Environment;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
