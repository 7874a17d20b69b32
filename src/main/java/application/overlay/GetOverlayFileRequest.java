/*
 * Request for a device's overlay files, carrying identity fields, JS data and an overlay list;
 * getJson serializes the public fields with Gson.
 */
package application.overlay;

import com.google.gson.Gson;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class GetOverlayFileRequest {	
    public String ApplicationCode;
    public String CompanyID;
    public String CountryName;
    public String BranchID;
    public String DeviceID;
    public String Environment;
    public String JsData;
    
    public ArrayList<DeviceOverlayFile> overlays;
    
    public String getJson() {
		return new Gson().toJson(this);
	}
}
