/*
 * Holds a server reply to a device. It has update flags for counts, questionnaire results and
 * crash reports, plus password, interval, spot, position, butler operations and a sync timestamp.
 * It also carries the latest app version, store hours and a battery temperature limit.
 * _ButlerOperations starts empty.
 */
package application.classlib;

import java.util.ArrayList;

public class DeviceServerResponse {
    public boolean _CountMeUpdated;
    public boolean _QuestResultsUpdated;
    public boolean _CrashReportsUpdated;
    public String _Password;
    public String _dInterval;
    public String _Spot;
    public String _Position;
    public ArrayList<PmButlerOperation> _ButlerOperations = new ArrayList<PmButlerOperation>();
    public String _LastChangeTimestampToSync;
    public int _AppLastVersion;
    public boolean _HasStoreHours;
    public String _MyStoreHours;
    public String _BatteryTempMax;
}
