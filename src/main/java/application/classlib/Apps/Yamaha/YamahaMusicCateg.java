package application.classlib.Apps.Yamaha;

import java.util.ArrayList;

/**
 * A numbered music category with an icon file and its song list.
 */
public class YamahaMusicCateg {
    public String ID;
    public String Name;
    public int No;
    public YamahaMedia Icon;
    public ArrayList<YamahaMedia> Songs;
}
