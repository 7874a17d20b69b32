/*
 * Carries login credentials plus application code and environment, and getJson serializes all four
 * with Gson; the constructor's Username argument is stored in UserName, which becomes the JSON
 * key.
 */
package RalvoNor;

import com.google.gson.Gson;

public class DeviceLoginRequest 
{
	public String ApplicationCode;
	public String Environment;
	public String Password;
	public String UserName;

	public DeviceLoginRequest(String ApplicationCode, String Username, String Password, String Environment)
	{
		this.ApplicationCode = ApplicationCode;
		this.Environment = Environment;
		this.Password = Password;
		this.UserName = Username;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
