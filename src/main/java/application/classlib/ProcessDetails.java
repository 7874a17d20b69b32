/*
 * Holds one process's ID, name and three integer memory totals.
 */
package application.classlib;

public class ProcessDetails {

	public int pid;

	public String pName;

	public int totalPss;

	public int totalPrivateDirty;

	public int totalSharedDirty;

}
