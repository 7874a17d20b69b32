/*
 * Holds a branch's login, contact and parent ID fields as strings; toString returns only _Name.
 */
package application.classlib;

public class Branch {
    public String _Email;
    public String _LoginName;
    public String _Password;
    public String _Name;
    public String _ID;
    public String _CompanyID;
    public String _CategoryID;
    public String _CountryID;
    public String _ManagerName;

    public String toString() {
        return _Name;
    }
}
