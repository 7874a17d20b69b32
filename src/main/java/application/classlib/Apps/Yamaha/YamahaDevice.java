package application.classlib.Apps.Yamaha;

/**
 * A Yamaha device entry with number, name, code, ip and icon file data; Enabled is a boxed
 * Boolean, so it stays null when unset.
 */
public class YamahaDevice {
    public String ID;
    public int No;
    public String PmDeviceID;
    public String Name;
    public String Description;
    public String Code;
    public String ip;
    public String IconName;
    public String IconType;
    public String IconPath;
    public String IconHash;
    public Boolean Enabled;
    public boolean HasIcon;
}
