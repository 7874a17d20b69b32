/*
 * Name, path and hash of the logo held by a pick-up configuration.
 */
package application.classlib.Apps.PickUp;

public class PickUpLogo{
    public String Name;
    public String Path;
    public String Hash;
}
