/*
 * Plain holder for four string fields, with a no-argument constructor that Gson can use when
 * deserializing.
 */
package application.defaultcontent;

public class TemplateFile {
    public String _Path, _Version, _Type, _Name;

    public TemplateFile(String path, String version, String type, String name){
        _Path = path;
        _Version = version;
        _Type = type;
        _Name = name;
    }

    public TemplateFile() {
    }
}
