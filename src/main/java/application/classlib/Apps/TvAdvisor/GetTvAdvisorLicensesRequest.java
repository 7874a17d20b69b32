/*
 * Request for listing TV advisor licenses, filled through the constructor and turned into JSON by
 * getJson.
 */
package application.classlib.Apps.TvAdvisor;

import com.google.gson.Gson;

public class GetTvAdvisorLicensesRequest {
    public String ApplicationCode;
    public String UserName;
    public String Password;
    public String LicenseKey;
    public String Environment;

    public GetTvAdvisorLicensesRequest(String appCode, String userName, String password, String licenseKey, String environment) {
        this.ApplicationCode = appCode;
        this.UserName = userName;
        this.Password = password;
        this.LicenseKey = licenseKey;
        this.Environment = environment;
    }

    /**
     * Gson writes every field, Password included, under its declared name; a default Gson instance
     * leaves null fields out.
     */
    public String getJson(){ return new Gson().toJson(this); }
}
