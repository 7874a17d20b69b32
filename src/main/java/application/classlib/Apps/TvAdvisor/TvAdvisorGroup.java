/*
 * A coded group of TV devices with its own screen size, width and height.
 */
package application.classlib.Apps.TvAdvisor;

import java.util.ArrayList;

public class TvAdvisorGroup {
    public String Code;
    public String Description;
    public String DeviceID;
    public int ScreenSize;
    public int ScreenWidth;
    public int ScreenHeight;
    public ArrayList<TvDevice> Devices;
}
