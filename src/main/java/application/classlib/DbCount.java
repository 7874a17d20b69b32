/*
 * Pairs a timestamp label with a count sum; the empty constructor leaves them null and 0.
 */
package application.classlib;

public class DbCount {
    public DbCount(String timestampLabel, int countSum){
        this._TimestampL = timestampLabel;
        this._CountSum = countSum;
    }
    public DbCount(){

    }

    public String _TimestampL;
    public int _CountSum;
}
