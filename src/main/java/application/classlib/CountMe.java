/*
 * One visitor count record: device, country and branch IDs, the date and time split into string
 * parts, and age and gender.
 */
package application.classlib;

public class CountMe {

    public String _DeviceID;
    public String _CountryID;
    public String _BranchID;
    public String _Day;
    public String _Month;
    public String _Year;
    public String _Hours;
    public String _Minutes;
    public String _Seconds;
    public String _Age;
    public String _Gender;
}
