/*
 * License activation request body; getJson serializes it with Gson, using the field names as JSON
 * keys.
 */
package application.classlib.Apps.TvAdvisor;

import com.google.gson.Gson;

public class ActivateTvAdvisorLicenseRequest {
    public String LicenseID;
    public String LicenseKey;
    public String Environment;

    public String getJson(){ return new Gson().toJson(this); }
}
