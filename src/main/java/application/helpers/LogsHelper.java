/*
 * Gathers device, storage, memory, network, battery and per-process figures into a PmLog snapshot
 * in one pass of getInstance. Helpers supply the first non-loopback IP address, battery
 * temperature and uptime text, and getInstance also calls the PmHelper battery and dimension
 * queries.
 */
package application.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import application.classlib.PmLog;
import application.classlib.ProcessDetails;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Device details for the logs and the status requests.
 */
public class LogsHelper {

    /**
     * The first non-loopback address of this device, IPv4 or IPv6 as asked; "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        // Walks each interface and address in order and returns the first match of the asked
        // family; an exception during the walk falls through to the empty result.
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4 && isIPv4)
                            return addr.getHostAddress();
                        if (!useIPv4 && !isIPv4) {
                            String sAddr = addr.getHostAddress();
                            // IPv6 host addresses can carry a zone after '%', which is cut off
                            // before upper-casing, so fe80::1%wlan0 becomes FE80::1.
                            int zone = sAddr.indexOf('%');
                            return zone < 0 ? sAddr.toUpperCase() : sAddr.substring(0, zone).toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Battery temperature in degrees Celsius, e.g. "31.5".
     */
    public static String batteryTemperatureValue(Context context) {
        Intent battery = PmHelper.batteryStatus(context);
        // EXTRA_TEMPERATURE is in tenths of a degree, so 315 becomes 31.5; a missing extra gives
        // 0.0.
        return String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
    }

    /**
     * Time since boot, short form, e.g. "2d 03h 15m".
     */
    public static String getDeviceUptimeShorted() {
        // Whole minutes since boot, deep sleep included; 3075 minutes gives 2 days, 3 hours and 15
        // minutes, printed as "2d 03h 15m".
        long minutes = SystemClock.elapsedRealtime() / 60000;
        return String.format("%dd %02dh %02dm", minutes / 1440, (minutes / 60) % 24, minutes % 60);
    }

    private static String formatSize(long bytes) {
        // Whole mebibytes, rounded down; 1572864000 bytes gives "1500MB".
        return (bytes / (1024 * 1024)) + "MB";
    }

    /**
     * A snapshot of the device, its memory, network, battery and processes.
     */
    public static PmLog getInstance(Context context) {
        PmLog log = new PmLog();
        log.deviceIdentifier = PmHelper.getDeviceIdentifier(context);
        log.id = Build.ID;
        // Offset from UTC in milliseconds at the current instant, so it includes daylight saving.
        log.time_offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        log.product = Build.PRODUCT;
        log.build_device = Build.DEVICE;
        log.hardware = Build.HARDWARE;
        log.serial = Build.SERIAL;
        log.bootloader = Build.BOOTLOADER;
        log.build_time = Build.TIME;
        log.PmVersionCode = PmHelper.GetAppVersionCode(context);
        // The first two entries of the list are read as width, then height.
        ArrayList<Integer> dimensions = PmHelper.MeasureDimensions(context);
        log.width = dimensions.get(0);
        log.height = dimensions.get(1);
        log.display = Build.DISPLAY;
        log.ipv4 = getIPAddress(true);
        log.ipv6 = getIPAddress(false);
        log.brand = Build.BRAND;
        log.board = Build.BOARD;
        log.host = Build.HOST;
        log.manufacturer = Build.MANUFACTURER;
        log.fingerprint = Build.FINGERPRINT;
        log.model = Build.MODEL;
        log.cpu_abi = Build.CPU_ABI;
        log.cpu_abi2 = Build.CPU_ABI2;
        log.androidVersion = Build.VERSION.RELEASE;
        log.androidSdk = Build.VERSION.SDK_INT;
        log.deviceUptime = getDeviceUptimeShorted();
        log.deviceUptimeMillis = SystemClock.elapsedRealtime();

        // Internal sizes come from the data partition.
        StatFs internal = new StatFs(Environment.getDataDirectory().getPath());
        log.availableInternalMemorySize = formatSize(internal.getAvailableBytes());
        log.totalInternalMemorySize = formatSize(internal.getTotalBytes());
        // External sizes are filled only when storage is mounted; otherwise those fields keep
        // their defaults.
        log.externalMemoryAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (log.externalMemoryAvailable) {
            StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
            log.availableExternalMemorySize = formatSize(external.getAvailableBytes());
            log.totalExternalMemorySize = formatSize(external.getTotalBytes());
        }

        log.temperature = batteryTemperatureValue(context);
        log.timezone = TimeZone.getDefault().getID();
        log.availableProcessors = Runtime.getRuntime().availableProcessors();
        log.timeNowInMillis = PmHelper.GetTimeInMillisNowLong();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The call fills memoryInfo with system-wide memory figures in bytes.
        am.getMemoryInfo(memoryInfo);
        log.totalMemory = memoryInfo.totalMem;
        log.availableMemory = memoryInfo.availMem;
        log.lowMemory = memoryInfo.lowMemory;

        log.batteryLevel = PmHelper.getBatteryLevel(context);
        log.batteryState = PmHelper.getBatteryState(context);
        Intent battery = PmHelper.batteryStatus(context);
        // Battery voltage in millivolts, 0 when the extra is missing.
        log.voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // The Wi-Fi fields stay unset when there is no connection info.
        if (wifiInfo != null) {
            log.wlan_mac = wifiInfo.getMacAddress();
            log.bssid = wifiInfo.getBSSID();
            log.ssid = wifiInfo.getSSID();
            log.linkSpeed = wifiInfo.getLinkSpeed();
        }

        Runtime runtime = Runtime.getRuntime();
        log.appTotalMemory = runtime.totalMemory();
        // The heap limit the runtime allows this app, in whole MB; used memory is the current heap
        // minus its free part.
        log.appMaxHeapSizeInMB = runtime.maxMemory() / (1024 * 1024);
        log.appUsedMemory = runtime.totalMemory() - runtime.freeMemory();
        log.appMemoryFreeSize = runtime.freeMemory();

        log.processes = new ArrayList<>();
        // The process list may be null, hence the check; each process's memory is queried by its
        // pid, and the first entry of the one-element result is read.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
                ProcessDetails details = new ProcessDetails();
                details.pid = process.pid;
                details.pName = process.processName;
                details.totalPss = memory[0].getTotalPss();
                details.totalPrivateDirty = memory[0].getTotalPrivateDirty();
                details.totalSharedDirty = memory[0].getTotalSharedDirty();
                log.processes.add(details);
            }
        }
        return log;
    }
}
