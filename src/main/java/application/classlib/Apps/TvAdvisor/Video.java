/*
 * One numbered video file entry with name, type, path and hash.
 */
package application.classlib.Apps.TvAdvisor;

public class Video {
    public int No;
    public String Name;
    public String Type;
    public String Path;
    public String Hash;
}
