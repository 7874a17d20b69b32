/*
 * Keeps the signed-in PmUser, the Device and the PairedDevice as Gson JSON strings under fixed
 * preference keys. Getters read Prefs first, and for the user and the device they fall back to the
 * pref table in DatabaseHandler when the Prefs entry is empty. Any parse or lookup failure yields
 * null. setDevice and setPairedDevice write both stores, while setPmuser writes through Prefs
 * only. clearSession removes the three keys and resets the copies held by MyApplication.
 */
package application.helpers;

import android.content.Context;

import application.classlib.DatabaseHandler;
import application.classlib.Device;
import application.classlib.PairedDevice;
import application.classlib.PmUser;
import application.productmedev.MyApplication;

import com.google.gson.Gson;

public class Session {
	/**
	 * Keys shared by Prefs and the database pref table; each is also the type string passed to
	 * getPrefByType and updatePref.
	 */
	public static final String PREF_PMUSER = "_Pmuser";
	public static final String PREF_DEVICE = "_Device";
	public static final String PREF_DEVICE_PAIRED = "PREF_DEVICE_PAIRED";
	
	public static void setPmuser(Context context, PmUser value) {
		Gson gson = new Gson();
		Prefs.setPref(PREF_PMUSER, gson.toJson(value));
	}

	public static PmUser getPmuser(Context context) {
		PmUser pmUser = null;
		try {
			String userJson = Prefs.getString(PREF_PMUSER, "");		
			Gson gson = new Gson();
			// An empty Prefs entry means nothing is stored there, so the database copy is tried;
			// any exception, such as malformed JSON, leaves the result null.
			if (!userJson.equals("")) {
				pmUser = gson.fromJson(userJson, PmUser.class);
			}
			else {
				DatabaseHandler db = DatabaseHandler.getInstance(context);
				String pref = db.getPrefByType(PREF_PMUSER);
				if (pref != null && !pref.equals("")) {
					pmUser = gson.fromJson(pref, PmUser.class);
				}
			}
		} catch (Exception ex) {
			
		}
		return pmUser;
	}

	public static void setDevice(Context context, Device value) {
		Gson gson = new Gson();
		String deviceJson = gson.toJson(value);
		Prefs.setPref(PREF_DEVICE, deviceJson);
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		// Mirrored into the database so getDevice can still recover the device when the Prefs
		// entry is empty.
		db.updatePref(PREF_DEVICE, deviceJson);
	}

	public static Device getDevice(Context context) {
		Device device = null;
		try {
			String deviceJson = Prefs.getString(PREF_DEVICE, "");
			Gson gson = new Gson();
			if (deviceJson == null || deviceJson.equals("")) {
				DatabaseHandler db = DatabaseHandler.getInstance(context);
				deviceJson = db.getPrefByType(PREF_DEVICE);
				if (deviceJson == null || deviceJson.equals("")) {
					return device;
				}
			}
			device = gson.fromJson(deviceJson, Device.class);
		} catch (Exception ex) {
			
		}
		return device;
	}
	
	public static void setPairedDevice(Context context, PairedDevice value) {
		Gson gson = new Gson();
		String deviceJson = gson.toJson(value);
		Prefs.setPref(PREF_DEVICE_PAIRED, deviceJson);
		DatabaseHandler db = DatabaseHandler.getInstance(context);
		db.updatePref(PREF_DEVICE_PAIRED, deviceJson);
	}

	public static PairedDevice getPairedDevice(Context context) {
		PairedDevice device = null;
		try {
			String pairedDeviceJson = Prefs.getString(PREF_DEVICE_PAIRED, "");		
			Gson gson = new Gson();
			// Only Prefs is consulted here; an empty entry, including one blanked by
			// clearPairedDevice, returns null.
			if (pairedDeviceJson != null && !pairedDeviceJson.equals("")) {
				device = gson.fromJson(pairedDeviceJson, PairedDevice.class);
			}
		} catch (Exception ex) {
			
		}
		return device;
	}
	
	public static void clearPairedDevice() {
		String pairedDeviceJson = Prefs.getString(PREF_DEVICE_PAIRED, "");
		// Writes an empty string rather than removing the key, and skips the write when nothing is
		// stored.
		if (pairedDeviceJson != null && !pairedDeviceJson.equals("")) {
			Prefs.setPref(PREF_DEVICE_PAIRED, "");
		}
	}
	
	public static void clearSession(Context context) {
		Prefs.removePref(context, PREF_PMUSER);
		Prefs.removePref(context, PREF_DEVICE);
		Prefs.removePref(context, PREF_DEVICE_PAIRED);
		MyApplication.setPmUser(null);
		MyApplication.setDevice(null);
	}
}
