/*
 * Request naming the overlay contents to delete for one company, country, branch, device and
 * environment. getJson serializes it with Gson, using the public field names as JSON keys.
 */
package application.overlay;

import com.google.gson.Gson;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class DeleteOverlayFileRequest {	
    public String CompanyID;
    public String CountryName;
    public String BranchID;
    public String DeviceID;
    public String Environment;
    public ArrayList<String> ContentNames = new ArrayList<String>();
    
    public String getJson() {
		return new Gson().toJson(this);
	}
    
    /**
     * A null or empty list leaves ContentNames as an empty list, never null.
     */
    public DeleteOverlayFileRequest(ArrayList<DeviceOverlayFile> cntContent,
    		String PcompID, String PcountryName, String PbranchID, String PdeviceID, String Penvironment) {
    	if (cntContent != null && cntContent.size() > 0) {
    	    for (DeviceOverlayFile nextOl : cntContent) {
                this.ContentNames.add(nextOl.ContentName);
            }
    	}
		this.CompanyID = PcompID;
	    this.CountryName = PcountryName;
	    this.BranchID = PbranchID;
	    this.DeviceID = PdeviceID;
	    this.Environment = Penvironment;
    }

}
