/*
 * Result text and license list of a license query response.
 */
package application.classlib.Apps.TvAdvisor;

import java.util.ArrayList;

public class GetTvAdvisorLicensesResponse {
    public String Result;
    public ArrayList<String> LicenseList;
}
