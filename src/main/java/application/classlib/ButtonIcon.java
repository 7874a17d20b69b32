/*
 * Describes one button icon by name, file path and hash string.
 */
package application.classlib;

public class ButtonIcon {
    public String _Hash;
    public String _Name;
    public String _Path;
}
