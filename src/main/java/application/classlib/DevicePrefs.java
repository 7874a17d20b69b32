/*
 * Holds a device's ID, company ID and boolean preferences. These cover auto-connect, orientation,
 * kiosk and full lock, alarms, and blocking browsers, settings, the store and the camera. Further
 * flags cover button and video-control hiding, store hours, image stretching, clearing and
 * texture-view video. Every flag defaults to false.
 */
package application.classlib;

public class DevicePrefs {
    public String _ID;
    public String _CompanyID;
    public boolean _WiFiAutoConnect;
    public boolean _DataAutoConnect;
    public boolean _AutoRotate;
    public boolean _Landscape;
    public boolean _Portrait;
    public boolean _KioskMode;
    public boolean _SimCardAlarm;
    public boolean _EarphonesAlarm;
    public boolean _ChargerAlarm;
    public boolean _BlockBrowsers;
    public boolean _BlockSettings;
    public boolean _BlockPlayStore;
    public boolean _BlockCamera;
    public boolean _AutoHideButtons;
    public boolean _AutoHideButtonsOnVideo;
    public boolean _HideVideoControls;
    public boolean _EnableStoreHours;
    public boolean _FullDeviceLock;
    public boolean _LockDropDown;
    public boolean _StretchImages;
    public boolean _ClearDevice;
    public boolean _TextureViewVideo;
}
