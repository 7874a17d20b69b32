/*
 * Public-field reply to a periodic status report, carrying interval, version, store hours, sync
 * and update policies, position and spot, butler operations, a new product and media paths.
 */
package RalvoNor;

import application.classlib.Device;
import application.classlib.PmButlerOperation;

import java.util.ArrayList;

public class IntervalStatusResponse
{
	public String _dInterval;
	/**
	 * An int here, while CheckUpdatesResponse holds _AppLastVersion as a String.
	 */
	public int _AppLastVersion;
	public String _MyStoreHours;	
	public String _BatteryTempMax;
	public String _UpdatePolicy;
	public String _SyncPolicy;
	public String IntervalDataPrefsJson;
	public String DeviceStateLogPrefsJson;
	public boolean _HasToSync;
	public String _LastChangeTimestampToSync;
	public boolean _HasStoreHours;	
	public String _PotatoVersion;
	public String _Potato;
	public String _Password;
	public String _Position;
	public String _Spot;	
	/**
	 * Starts as an empty list, unlike _MediaPaths and _NewProduct which start null, so reading it
	 * needs no null check unless something assigns null.
	 */
	public ArrayList<PmButlerOperation> _ButlerOperations = new ArrayList<>();
	public Device _NewProduct;
	public String ServerTime;
    public ArrayList<String> _MediaPaths;
    public boolean IntervalScreenshot;
    public boolean LogProofOfPlay;
    public boolean LogTryMeSessions;
}
