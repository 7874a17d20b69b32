/*
 * Describes a media file by its number, paths, name, expected and actual hashes, type and a
 * force-download flag.
 */
package application.classlib;

public class Media {

    /**
     * Parses _No on every call. It throws NumberFormatException when _No is null or not an
     * integer.
     */
    public Integer no(){
        return Integer.parseInt(_No);
    }

    public String _No;
    public String _Path;
    public String _Name;
    public String _Hash;
    public String _ActualHash;
    public String _LocalPath;

    public String _Type;
    public boolean _ForceDownload;

}
