/*
 * Collects a device report in public fields. It covers build and hardware identity, display size,
 * network addresses and Wi-Fi details, storage and memory figures, battery readings, uptime,
 * timezone and a list of per-process memory entries.
 */
package application.classlib;

import java.util.ArrayList;

public class PmLog {
	public String deviceIdentifier;
	public String id;
	public long time_offset;
	public String product;
	public String build_device;
	public String hardware;
	public String serial;
	public String bootloader;
	public long build_time;
	public int PmVersionCode;
	public int height;
	public int width;
	public String display;

	/**
	 * PmVersionName is declared as an int, just like PmVersionCode.
	 */
	public int PmVersionName;
	public String ipv4;
	public String ipv6;
	public String brand;
	public String board;
	public String host;
	public String manufacturer;
	public String fingerprint;
	public String model;
	public String cpu_abi;
	public String cpu_abi2;
	public String androidVersion;
	public int androidSdk;
	public String deviceUptime;
	public long deviceUptimeMillis;
	public String availableExternalMemorySize;
	public String totalExternalMemorySize;
	public String availableInternalMemorySize;
	public String totalInternalMemorySize;
	public String temperature;
	/**
	 * Flags whether external storage was present, alongside the external size strings.
	 */
	public boolean externalMemoryAvailable;
	public String timezone;
	public String externalIp;
	public int availableProcessors;
	public long timeNowInMillis;
	public long totalMemory;
	public long availableMemory;
	public boolean lowMemory;
	public float batteryLevel;
	public String batteryState;
	public int voltage;
	//network
	public String wlan_mac;
	/**
	 * Wired and wireless MAC addresses are kept separately. The Wi-Fi BSSID, SSID and link speed
	 * follow them.
	 */
	public String eth_mac;
	public String bssid;
	public String ssid;
	public int linkSpeed;
	//MEMORY
	public long appTotalMemory;
	/**
	 * The app memory figures are longs. Only this field's name states a unit.
	 */
	public long appMaxHeapSizeInMB;
	public long appUsedMemory;
	public long appMemoryFreeSize;
    //process info
	public ArrayList<ProcessDetails> processes;

}
