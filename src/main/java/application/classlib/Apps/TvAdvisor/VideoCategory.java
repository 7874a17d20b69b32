/*
 * A named video category and the videos it holds.
 */
package application.classlib.Apps.TvAdvisor;

import java.util.ArrayList;

public class VideoCategory {
    public String ID;
    public String Name;
    public ArrayList<Video> Videos;
}
