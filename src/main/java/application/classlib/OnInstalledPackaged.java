/*
 * Callback that receives a package name and an integer return code after an install attempt.
 */
package application.classlib;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
