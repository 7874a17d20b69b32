/*
 * One TV device with code, description, screen dimensions, and Ov path and transparency settings.
 */
package application.classlib.Apps.TvAdvisor;

public class TvDevice {
    public String ID;
    public String Code;
    public String Description;
    public String OvPath;
    public int ScreenSize;
    public int ScreenWidth;
    public int ScreenHeight;
    public String OvTransparency;
}
