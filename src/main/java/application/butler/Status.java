/*
 * Public-field status record for one device: IDs, mode, battery level and state, app version and
 * update flag, plus alarm and alarming flags for SIM card, headphones and charger.
 */
package application.butler;

public class Status
{
    public String _DeviceID;
    public String _ID;
    public String _Mode;
    public String _BatteryLevel;
    public boolean _BatteryState;
    public boolean _Status;
    public int _AppVersion;
    public boolean _AppUpdated;
    public boolean _StorePlan;
    public boolean _SimCardAlarming;
    public boolean _SimCardAlarm;
    public boolean _HeadphonesAlarm;
    public boolean _HeadphonesAlarming;
    public boolean _ChargerAlarm;
    public boolean _ChargerAlarming;
}
