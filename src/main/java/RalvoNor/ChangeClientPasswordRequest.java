/*
 * Carries a password change for one user as public fields, and getJson turns them into a JSON
 * string through Gson, using the field names as the JSON keys.
 */
package RalvoNor;

import com.google.gson.Gson;

public class ChangeClientPasswordRequest 
{
	public String ApplicationCode;
	public String UserName;
	public String OldPassword;
	public String NewPassword;
	public String Environment;

	public ChangeClientPasswordRequest(String appCode, String uname, String oldPword, String newPword, String env)
	{
		this.ApplicationCode = appCode;
		this.UserName = uname;
		this.OldPassword = oldPword;
		this.NewPassword = newPword;
		this.Environment = env;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
