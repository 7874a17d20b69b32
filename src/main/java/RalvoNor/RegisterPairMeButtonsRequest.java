/*
 * Has no constructor, so the fields are set directly before getJson serializes them, with each
 * Positions entry becoming a nested JSON object.
 */
package RalvoNor;

import com.google.gson.Gson;

import java.util.List;

public class RegisterPairMeButtonsRequest
{
	public String CompanyID;
	public String BranchID;
	public String DeviceID;
	public String Environment;
	public String PairMeID;
	public List<RegisterPairMeButtonsPosition> Positions;
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
