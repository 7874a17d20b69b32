/*
 * Names a style asset file together with its path and hash; the three-argument constructor sets
 * all three.
 */
package application.classlib;

public class QuestStyleFile {

   
    
    public QuestStyleFile(String name, String path, String hash) {
        _Name =name;
        _Path=path;
        _Hash=hash;
    }
    
    public QuestStyleFile() {
    }
    
    public String _Name;
    public String _Path;
    public String _Hash;
    
}
