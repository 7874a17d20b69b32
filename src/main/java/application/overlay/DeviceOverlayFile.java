/*
 * One overlay file's content name, size as text, path and HTML start page.
 */
package application.overlay;

@SuppressWarnings("unused")
public class DeviceOverlayFile {
	public String ContentName;
	public String Height;
	public String Width;
	public String Path;
	public String HtmlStartPage;
}
