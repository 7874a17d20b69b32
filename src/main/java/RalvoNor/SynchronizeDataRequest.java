/*
 * Describes a sync call for one device: application, country, device, branch, version,
 * environment, current time, paired device, product selection, player flag and license ID; getJson
 * emits them through Gson as a JSON object keyed by field name.
 */
package RalvoNor;

import com.google.gson.Gson;

public class SynchronizeDataRequest 
{
	public String ApplicationCode;
	public String CountryID;
	public String DeviceID;
	public String BranchID;
	public String VersionCode;
	public String Environment;
	public String TimestampNow;
	public String PairedDeviceID;
    public boolean ProductSelected;
    public boolean IsPmPlayer;
    public String TvAdvisorLicenseID;

	/**
	 * Argument order differs from field order: PairedDeviceID and ProductSelected come before
	 * BranchID, so positional callers must follow this signature rather than the field list.
	 */
	public SynchronizeDataRequest(String ApplicationCode, String CountryID,  String DeviceID,  String PairedDeviceID, boolean ProductSelected,  String BranchID, String VersionCode, String Environment, String TimestampNow, boolean IsPmPlayer, String TvAdvisorLicenseID)
	{
		this.ApplicationCode = ApplicationCode;
		this.CountryID = CountryID;
		this.DeviceID = DeviceID;
		this.BranchID = BranchID;
		this.VersionCode = VersionCode;
		this.Environment = Environment;
		this.TimestampNow = TimestampNow;
		this.PairedDeviceID = PairedDeviceID;
		this.ProductSelected = ProductSelected;
		this.IsPmPlayer = IsPmPlayer;
		this.TvAdvisorLicenseID = TvAdvisorLicenseID;
	}
	public String getJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
