/*
 * Plain holder for update-check results: app code, latest version, update flag and two paths.
 */
package RalvoNor;

public class CheckUpdatesResponse 
{
	public int _AppCode;
	public String _AppLastVersion;
	public boolean _HasUpdates;
	public String _UpdatePath;
	public String _LibraryPath;
}
