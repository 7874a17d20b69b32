package application.classlib.Apps.Yamaha;

/**
 * A media file entry; getSongNames fills Title, Artist and Duration from its tags.
 */
public class YamahaMedia {
    public int No;
    public String Hash;
    public String Path;
    public String Name;
    public String Type;
    public String Title;
    public String Artist;
    public String Duration;
    public String CategoryID;
}
