package application.classlib.Apps;

/**
 * A count total of one external device paired with its timestamp label.
 */
public class DbCountExtDev {
    public DbCountExtDev(String extDeviceID, String timestampLabel, int countSum){
        this._ExtDeviceID = extDeviceID;
        this._TimestampL = timestampLabel;
        this._CountSum = countSum;
    }
    /**
     * Lets Gson and other callers create an instance and set the fields afterwards.
     */
    public DbCountExtDev(){

    }

    public String _ExtDeviceID;
    public String _TimestampL;
    public int _CountSum;
}
