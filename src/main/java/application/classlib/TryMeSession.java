package application.classlib;

/**
 * One try-me session of the device, times in milliseconds as strings.
 */
public class TryMeSession {
    /**
     * Keeps the millisecond strings as given; nothing is parsed or checked here.
     */
    public TryMeSession(String deviceID, String startTime, String endTime) {
        _DeviceID = deviceID;
        _StartTime = startTime;
        _EndTime = endTime;
    }

    /**
     * Leaves every field null, for code that fills them one at a time.
     */
    public TryMeSession() {
    }

    public String _DeviceID;
    public String _StartTime;
    public String _EndTime;
}
