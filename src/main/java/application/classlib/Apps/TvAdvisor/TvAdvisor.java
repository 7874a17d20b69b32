/*
 * TV advisor settings: location and environment, screen groups with their devices, and video
 * categories.
 */
package application.classlib.Apps.TvAdvisor;

import java.util.ArrayList;

public class TvAdvisor {
    public String Environment;
    public String CountryID;
    public String BranchID;
    public ArrayList<TvAdvisorGroup> TvGroups;
    public ArrayList<VideoCategory> VideoCategories;
}
