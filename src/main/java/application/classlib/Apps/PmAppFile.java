package application.classlib.Apps;

/**
 * One file of an app packet. _LocalPath is relative to the files directory and _Value is the
 * download URL; entries with isFile false are folders.
 */
public class PmAppFile {
    public String _Name;
    public String _LocalPath;
    public String _Hash;
    public String _Type;
    public String _Value;
    /**
     * Gson leaves this false when the JSON lacks the key.
     */
    public boolean isFile;
}
