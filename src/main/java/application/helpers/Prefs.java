/*
 * Reads and writes key-value settings in the application's default SharedPreferences, reached
 * through MyApplication.getAppCxt(). Each setter opens its own editor and calls commit, which
 * writes to disk before returning; removePref and isSet use the Context passed in instead.
 */
package application.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import application.productmedev.MyApplication;

public class Prefs
{
	/**
	 * setPref is overloaded by value type; reading a key back with a getter of another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static void setPref(String key, String val)
	{
		SharedPreferences.Editor edit = getPrefsEditor();
		edit.putString(key, val);
		edit.commit();
	}
	
	public static String getString(String key, String def)
	{
		return getPrefs().getString(key, def);
	}
	
	public static void setPref(String key, int val)
	{
		SharedPreferences.Editor edit = getPrefsEditor();
		edit.putInt(key, val);
		edit.commit();
	}
	
	public static int getInt(String key, int def)
	{
		return getPrefs().getInt(key, def);
	}
	
	public static void setPref(String key, long val)
	{
		SharedPreferences.Editor edit = getPrefsEditor();
		edit.putLong(key, val);
		edit.commit();
	}
	
	/**
	 * The primitive result is boxed into a Long.
	 */
	public static Long getLong(String key, long def)
	{
		return getPrefs().getLong(key, def);
	}
	
	public static void setPref(String key, boolean val)
	{
		SharedPreferences.Editor edit = getPrefsEditor();
		edit.putBoolean(key, val);
		edit.commit();
	}
	
	public static boolean getBoolean(String key, boolean def)
	{
		return getPrefs().getBoolean(key, def);
	}
	
	private static SharedPreferences.Editor getPrefsEditor()
	{
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppCxt()).edit();
	}

	private static SharedPreferences getPrefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppCxt());
	}
	
	public static void removePref(Context cxt, String key)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cxt);
		settings.edit().remove(key).commit();
	}

	public static boolean isSet(Context cxt, String key)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cxt);
		
		return settings.contains(key);
	}
}
